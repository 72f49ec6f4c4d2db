package com.ixnetia.sts.dispatch

import android.app.Activity
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.models.GetCertResult

object CertApplyDispatcher {
    val instance = this

    /** Applies for the user of phoneNum in departmentNo and answers the new certificate of certType. */
    fun applyCert(activity: Activity, phoneNum: String, departmentNo: String, certType: Int, callback: (Any) -> Unit) {
        val details = mapOf("phone_num" to phoneNum, "department_no" to departmentNo)
        CertFlowCore.applyCert(activity, "department", details) {
            callback(if (it.resultCode == 1) CertFlowCore.getCertResult(activity, certType) else GetCertResult(it.resultCode, it.resultMsg))
        }
    }
}
