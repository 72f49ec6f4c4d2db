package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.dispatch.SealDispatcher
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CommonResult

/**
 * 10503 triggers preprocess for pn, and only resultCode 1 from it reaches SealDispatcher.certSeal
 * along with the preprocessed result.
 */
internal class CertSealContinuation(
    private val activity: Activity,
    private val pn: String,
    private val callback:(Any)-> Unit) : Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == 10503) {
            CertFlowCore.instance.preprocess(activity, pn
            ) { it1 ->
                if (it1.resultCode == 1){
                    SealDispatcher.instance.certSeal(activity, pn, callback, it1)
                } else {
                    callback.invoke(CertSealResult(it1.resultCode, it1.resultMsg))
                }
            }
        } else {
            // Failures are rewrapped as CertSealResult.
            callback.invoke(CertSealResult(it.resultCode, it.resultMsg))
        }
    }
}
