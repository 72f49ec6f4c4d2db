/*
 * Runs the same two-stage gate as the login continuation, but for sealing: code 10503 leads to
 * CertFlowCore preprocessing for pn. A preprocessing result of 1 passes control to
 * SealDispatcher.certSeal with the preprocessed result.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.dispatch.SealDispatcher
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CommonResult

internal class CertSealContinuation(
    private val activity: Activity,
    private val pn: String,
    private val callback:(Any)-> Unit) : Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == 10503) {
            CertFlowCore.instance.preprocess(activity, pn
            ) { preprocessedResult ->
                if (preprocessedResult.resultCode == 1){
                    SealDispatcher.instance.certSeal(activity, pn, callback, preprocessedResult)
                } else {
                    callback.invoke(CertSealResult(preprocessedResult.resultCode, preprocessedResult.resultMsg))
                }
            }
        } else {
            // Other codes bypass preprocessing and come back to the caller as a CertSealResult.
            callback.invoke(CertSealResult(it.resultCode, it.resultMsg))
        }
    }
}
