package com.ixnetia.sts.dispatch

import android.app.Activity
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.PreprocessResult
import com.ixnetia.sts.net.CertHttpOps

object CertSignDispatcher {
    val instance = this

    /** Signs data for the operation pn; the result's resultData is the signature. */
    fun certSign(
        activity: Activity, data: String, dataFormat: String, dataType: String, pn: String,
        callback: (Any) -> Unit, preprocessedResult: PreprocessResult
    ) {
        // CR and LF are stripped from data, as verifySign and encrypt send it, before it is signed and sent.
        val data = data.replace("\n", "").replace("\r", "")
        val extra = mapOf("data" to data, "data_format" to dataFormat, "data_type" to dataType)
        CertFlowCore.sendSigned(activity, CertHttpOps.url(activity, "sign"), preprocessedResult.kit!!,
            CertFlowCore.dataBytes(data, dataFormat), extra, { c, m -> CertSignResult(c, m) }, callback)
    }
}
