/*
 * Applies for a company certificate through CertFlowCore.applyCert with type company, sending the
 * info's name and phone as company_name and phone_num.
 */
package com.ixnetia.sts.ops

import android.app.Activity
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsCompanyInfo

object CompanyCertOps {

    fun applyCompanyCert(activity: Activity, info: StsCompanyInfo, callback: (ApplyCertResult) -> Unit) =
        CertFlowCore.applyCert(activity, "company", mapOf("company_name" to info.companyName, "phone_num" to info.phoneNum), callback)
}
