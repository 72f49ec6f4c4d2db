/*
 * Outcome of SignDispatcher.certLogin, using only CommonResult's fields.
 */
package com.ixnetia.sts.models

class CertLoginResult(code: Int, msg: String) : CommonResult(code, msg)
