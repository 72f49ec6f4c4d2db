/*
 * Continues a precondition check for a company certificate. On 10502 the company info and the
 * caller's callback go to CompanyCertOps.applyCompanyCert, and no reply is made here. Any other
 * code is turned into one ApplyCertResult carrying the same code and message.
 */
package com.ixnetia.sts.cert

import android.app.Activity
import com.ixnetia.sts.ops.CompanyCertOps
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.util.StsCacheUtil

/**
 * Applies a company certificate when the precondition reports 10502; otherwise
 * reports the result, filled with the cached certificate on 10503.
 */
internal class ApplyCompanyCertCallback(
    private val activity: Activity,
    private val stsCompanyInfo: StsCompanyInfo,
    private val callback: (ApplyCertResult) -> Unit
) : (CommonResult) -> Unit {
    override fun invoke(commonResult: CommonResult) {
        if (commonResult.resultCode == 10502) {
            CompanyCertOps.applyCompanyCert(activity, stsCompanyInfo, callback)
        } else {
            val applyCertResult = ApplyCertResult()
            applyCertResult.resultCode = commonResult.resultCode
            applyCertResult.resultMsg = commonResult.resultMsg
            // Only 10503 fills the certificate fields, all three read from StsCacheUtil with this
            // activity; for other codes they keep ApplyCertResult's defaults.
            if (commonResult.resultCode == 10503) {
                applyCertResult.signCert = StsCacheUtil.getSignCert(activity)
                applyCertResult.enCert = StsCacheUtil.getEncCert(activity)
                applyCertResult.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
            }
            callback(applyCertResult)
        }
    }
}
