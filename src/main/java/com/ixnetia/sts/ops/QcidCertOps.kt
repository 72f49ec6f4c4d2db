/*
 * Applies for a certificate of type qcid through CertFlowCore.applyCert, sending the given qcid as
 * the only detail.
 */
package com.ixnetia.sts.ops

import android.app.Activity
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.models.ApplyCertResult

object QcidCertOps {

    fun applyQcidCert(activity: Activity, qcid: String, callback: (ApplyCertResult) -> Unit) =
        CertFlowCore.applyCert(activity, "qcid", mapOf("qcid" to qcid), callback)
}
