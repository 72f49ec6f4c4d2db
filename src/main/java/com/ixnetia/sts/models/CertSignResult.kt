/*
 * Outcome of CertSignDispatcher.certSign, typed over CommonResult's fields.
 */
package com.ixnetia.sts.models

class CertSignResult(code: Int, msg: String) : CommonResult(code, msg)
