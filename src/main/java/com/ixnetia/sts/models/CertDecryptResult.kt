/*
 * Decryption outcome; code, message and plain data come from CommonResult.
 */
package com.ixnetia.sts.models

class CertDecryptResult(code: Int, msg: String) : CommonResult(code, msg)
