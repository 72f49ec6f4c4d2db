/*
 * Continues a certificate login after an earlier check: result 10503 starts CertFlowCore
 * preprocessing for pn. A preprocessing result of 1 forwards the stored data, format, type and pn,
 * with that result, to SignDispatcher.certLogin.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.dispatch.SignDispatcher
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CommonResult

internal class CertLoginContinuation(
    private val activity: Activity,
    private val pn: String,
    private val data: String,
    private val dataFormat: String,
    private val dataType: String,
    private val callback:(Any)-> Unit) : Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == 10503) {
            CertFlowCore.instance.preprocess(activity, pn
            ) { preprocessedResult ->
                if (preprocessedResult.resultCode == 1){
                    SignDispatcher.instance.certLogin(
                        activity,
                        data,
                        dataFormat,
                        dataType,
                        pn,
                        callback, preprocessedResult = preprocessedResult
                    )
                } else {
                    callback.invoke(CertLoginResult(preprocessedResult.resultCode, preprocessedResult.resultMsg))
                }
            }
        } else {
            // Any code other than 10503 skips preprocessing. The callback still receives a
            // CertLoginResult carrying the earlier code and message.
            callback.invoke(CertLoginResult(it.resultCode, it.resultMsg))
        }
    }
}
