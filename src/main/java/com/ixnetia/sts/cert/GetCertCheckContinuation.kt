/*
 * On result 10503, passes CertFlowCore.getCertResult for activity and certType straight to the
 * callback; any other code becomes a GetCertResult carrying that code and message.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult

internal class GetCertCheckContinuation(
    private val callback: (Any) -> Unit,
    private val activity: Activity,
    private val certType: Int):Function1<CommonResult, Unit>{
    override fun invoke(it: CommonResult) {
        if (it.resultCode == 10503) {
            callback.invoke(CertFlowCore.instance.getCertResult(activity, certType))
        } else {
            callback.invoke(GetCertResult(it.resultCode, it.resultMsg))
        }
    }
}
