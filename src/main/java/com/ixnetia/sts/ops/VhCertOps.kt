/*
 * Applies for a certificate of type vh through CertFlowCore.applyCert, sending only the user name
 * as user_name.
 */
package com.ixnetia.sts.ops

import android.app.Activity
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsVHInfo

object VhCertOps {

    fun applyVhCert(activity: Activity, info: StsVHInfo, callback: (ApplyCertResult) -> Unit) =
        CertFlowCore.applyCert(activity, "vh", mapOf("user_name" to info.userName), callback)
}
