package com.ixnetia.sts.ops

import android.app.Activity
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessResult
import com.ixnetia.sts.models.StsScanInfo

object ScanCertOps {

    /** Answers the scanned QR: its operation number, signed, goes to the QR's URL. */
    fun scanCert(activity: Activity, scanInfo: StsScanInfo, callback: (CommonResult) -> Unit, preprocessedResult: PreprocessResult) {
        CertFlowCore.sendSigned(activity, scanInfo.url, preprocessedResult.kit!!, scanInfo.pn.toByteArray(Charsets.UTF_8),
            emptyMap(), { c, m -> CommonResult(c, m) }, callback)
    }
}
