package com.ixnetia.sts.models

/**
 * The certificates of a finished application, or the stored ones when a certificate was present.
 */
class ApplyCertResult : CommonResult(0, "") {
    var signCert: String = ""
    var enCert: String = ""
    var stsCertInfo: String = ""
}
