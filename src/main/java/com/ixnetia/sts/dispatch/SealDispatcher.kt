/*
 * Seals pn: its UTF-8 bytes are signed through CertFlowCore.sendSigned with the preprocessed kit
 * and posted to the seal endpoint, and the answer comes back as a CertSealResult.
 */
package com.ixnetia.sts.dispatch

import android.app.Activity
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.PreprocessResult
import com.ixnetia.sts.net.CertHttpOps

object SealDispatcher {
    val instance = this

    /** Seals the operation pn: its number signed with the readied keys. */
    fun certSeal(activity: Activity, pn: String, callback: (Any) -> Unit, preprocessedResult: PreprocessResult) {
        // kit!! throws NullPointerException when the PreprocessResult holds no kit.
        CertFlowCore.sendSigned(activity, CertHttpOps.url(activity, "seal"), preprocessedResult.kit!!,
            pn.toByteArray(Charsets.UTF_8), emptyMap(), { c, m -> CertSealResult(c, m) }, callback)
    }
}
