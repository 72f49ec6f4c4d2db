package com.ixnetia.sts.dispatch

import android.app.Activity
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.PreprocessResult
import com.ixnetia.sts.net.CertHttpOps

object SignDispatcher {
    val instance = this

    /** Logs in to the operation pn by signing data with the readied keys. */
    fun certLogin(
        activity: Activity, data: String, dataFormat: String, dataType: String, pn: String,
        callback: (Any) -> Unit, preprocessedResult: PreprocessResult
    ) {
        // CR and LF are stripped from data, as verifySign and encrypt send it, before it is signed and sent.
        val data = data.replace("\n", "").replace("\r", "")
        val extra = mapOf("data" to data, "data_format" to dataFormat, "data_type" to dataType)
        CertFlowCore.sendSigned(activity, CertHttpOps.url(activity, "login"), preprocessedResult.kit!!,
            CertFlowCore.dataBytes(data, dataFormat), extra, { c, m -> CertLoginResult(c, m) }, callback)
    }
}
