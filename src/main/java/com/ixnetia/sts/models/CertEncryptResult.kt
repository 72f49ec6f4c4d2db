/*
 * Outcome of the encrypt endpoint, carried in CommonResult's fields.
 */
package com.ixnetia.sts.models

class CertEncryptResult(code: Int, msg: String) : CommonResult(code, msg)
