/*
 * Picks how to obtain a certificate from the previous result. 10502 starts an application through
 * CertApplyDispatcher using the phone number, department number and certType, 10503 returns
 * CertFlowCore's result for certType, and every other code is reported as a GetCertResult.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.dispatch.CertApplyDispatcher
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult

internal class GetCertContinuation(
    private val callback: (Any) -> Unit,
    private val activity: Activity,
    private val certType: Int,
    private val phoneNum: String,
    private val departmentNo: String
): Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        // The callback is typed Any because each branch may hand it a different result object.
        when (it.resultCode) {
            // 10502: no usable certificate on the device
            10502 -> {
                //去申请证书
                CertApplyDispatcher.instance.applyCert(
                    activity,
                    phoneNum,
                    departmentNo,
                    certType,
                    callback
                )
            }
            10503 -> callback.invoke(CertFlowCore.instance.getCertResult(activity, certType))
            else -> callback.invoke(GetCertResult(it.resultCode, it.resultMsg))
        }
    }

}
