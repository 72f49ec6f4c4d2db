package com.ixnetia.sts.cert

import android.app.Activity
import com.ixnetia.sts.ops.ScanCertOps
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.util.StsCacheUtil

/**
 * Handles a scanned QR code: checks the QR URL starts with the cached base
 * url, preprocesses with the scanned pn and then continues the scan flow.
 */
internal class ScanCertCallback(
    private val scanInfo: StsScanInfo,
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {
    override fun invoke(commonResult: CommonResult) {
        if (commonResult.resultCode == 10503) {
            if (!scanInfo.url.startsWith(StsCacheUtil.getBaseUrl(activity))) {
                callback(CommonResult(10512, "二维码错误"))
                return
            }
            CertFlowCore.preprocess(activity, scanInfo.pn) { preprocessedResult ->
                if (preprocessedResult.resultCode == 1) {
                    ScanCertOps.scanCert(activity, scanInfo, callback, preprocessedResult)
                } else {
                    callback(CommonResult(preprocessedResult.resultCode, preprocessedResult.resultMsg))
                }
            }
        } else {
            callback(commonResult)
        }
    }
}
