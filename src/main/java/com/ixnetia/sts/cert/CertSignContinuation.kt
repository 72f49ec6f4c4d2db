/*
 * Gates certificate signing on the previous step's result: when it is 10503, CertFlowCore
 * preprocesses for pn. Only a preprocessing code of 1 lets CertSignDispatcher.certSign run with
 * the saved data, dataFormat, dataType and pn.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.dispatch.CertSignDispatcher
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult

internal class CertSignContinuation(
    private val activity:Activity,
    private val pn:String,
    private val data:String,
    private val dataFormat:String,
    private val dataType:String,
    private val callback:(Any)-> Unit):Function1<CommonResult,Unit>{
    override fun invoke(it: CommonResult) {
        if (it.resultCode == 10503) {
            CertFlowCore.instance.preprocess(activity, pn
            ) { preprocessedResult ->
                if (preprocessedResult.resultCode == 1){
                    CertSignDispatcher.instance.certSign(
                        activity,
                        data,
                        dataFormat,
                        dataType,
                        pn,
                        callback,preprocessedResult
                    )
                } else{
                    // A preprocessing code other than 1 becomes a CertSignResult that keeps its
                    // code and message, so this path still reports to the callback.
                    callback.invoke(CertSignResult(preprocessedResult.resultCode, preprocessedResult.resultMsg))
                }
            }
        } else {
            callback.invoke(CertSignResult(it.resultCode, it.resultMsg))
        }
    }
}
