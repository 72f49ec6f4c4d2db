/*
 * Chains two asynchronous steps before decryption: the precondition result must be 10503, then
 * CertFlowCore.preprocess runs for the stored pn and must report 1. Only then does
 * CertDecryptOps.decryptCert receive the data, format, type, the caller's callback and the
 * preprocessed result. A failure at either step is wrapped as a CertDecryptResult with that step's
 * code and message.
 */
package com.ixnetia.sts.cert

import android.app.Activity
import com.ixnetia.sts.ops.CertDecryptOps
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CommonResult

/**
 * Preprocesses with the given pn, then decrypts the data.
 */
internal class DecryptCertCallback(
    private val activity: Activity,
    private val pn: String,
    private val decData: String,
    private val dataFormat: String,
    private val dataType: String,
    private val callback: (CertDecryptResult) -> Unit
) : (CommonResult) -> Unit {
    override fun invoke(commonResult: CommonResult) {
        if (commonResult.resultCode == 10503) {
            CertFlowCore.preprocess(activity, pn) { preprocessedResult ->
                if (preprocessedResult.resultCode == 1) {
                    CertDecryptOps.decryptCert(
                        activity,
                        decData,
                        dataFormat,
                        dataType,
                        callback,
                        preprocessedResult
                    )
                } else {
                    callback(CertDecryptResult(preprocessedResult.resultCode, preprocessedResult.resultMsg))
                }
            }
        } else {
            callback(CertDecryptResult(commonResult.resultCode, commonResult.resultMsg))
        }
    }
}
