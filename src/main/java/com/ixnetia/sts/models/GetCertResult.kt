package com.ixnetia.sts.models

/**
 * The stored certificate of the asked type (1 the signing certificate, else the encryption one).
 */
class GetCertResult(code: Int, msg: String) : CommonResult(code, msg) {
    var certType: Int = 0
    var cert: String = ""
    var stsCertInfo: String = ""
}
