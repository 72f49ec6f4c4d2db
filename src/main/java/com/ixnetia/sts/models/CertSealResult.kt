/*
 * Outcome of SealDispatcher.certSeal, using only CommonResult's fields.
 */
package com.ixnetia.sts.models

class CertSealResult(code: Int, msg: String) : CommonResult(code, msg)
