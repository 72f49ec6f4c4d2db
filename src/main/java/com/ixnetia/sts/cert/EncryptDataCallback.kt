/*
 * Continues a precondition check by posting data for encryption. On 10503 it builds a form of
 * cached app credentials, the data with its format and type, device identification, nonce and
 * time, and passes it with the caller's callback to CertHttpOps.postEncryptData. Any other code is
 * returned as a CertEncryptResult with the same code and message.
 */
package com.ixnetia.sts.cert

import android.app.Activity
import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

/**
 * Sends the data to encrypt, with line breaks removed and the enc_public_key
 * param left empty.
 */
internal class EncryptDataCallback(
    private val activity: Activity,
    private val data: String,
    private val dataFormat: String,
    private val dataType: String,
    private val callback: (CertEncryptResult) -> Unit
) : (CommonResult) -> Unit {
    override fun invoke(commonResult: CommonResult) {
        if (commonResult.resultCode == 10503) {
            val params = HashMap<String, String>()
            params.put("app_key", StsCacheUtil.getAppKey(activity))
            params.put("secret_key", StsCacheUtil.getSecretKey(activity))
            params.put("unique_id", StsCacheUtil.getUniqueId(activity))
            params.put("enc_public_key", "")

            // Both line feeds and carriage returns are stripped, so text split as AB, CR, LF, CD
            // is sent as ABCD; no other characters change.
            val transformData = data.replace("\n", "").replace("\r", "")
            params.put("data", transformData)
            params.put("data_format", dataFormat)
            params.put("data_type", dataType)
            params.put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            params.put("nonce", StsBaseUtil.getRandomNumber())
            params.put("time", System.currentTimeMillis().toString())
            CertHttpOps.postEncryptData(activity, params, callback)
        } else {
            callback(CertEncryptResult(commonResult.resultCode, commonResult.resultMsg))
        }
    }
}
