/*
 * Submits data with its signature to CertHttpOps.verifySign when the previous step reports 10503,
 * combining the caller's data, format, type and signData with cached credentials and device
 * fields. Other results go to the callback as the same CommonResult object rather than a typed
 * result.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class SignDataRequest(
    private val activity: Activity,
    private val data: String,
    private val dataFormat: String,
    private val dataType: String,
    private val signData: String,
    private val callback:(Any)-> Unit) : Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == 10503) {
            val map: HashMap<String, String> = HashMap()
            map["app_key"] = StsCacheUtil.getAppKey(activity)
            map["secret_key"] = StsCacheUtil.getSecretKey(activity)
            map["unique_id"] = StsCacheUtil.getUniqueId(activity)
            map["sign_public_key"] = ""
            // Carriage returns and line feeds are stripped from data only, so "ab\r\ncd" is sent
            // as "abcd"; signData and the other fields are left as given.
            map["data"] = data.replace("\n", "").replace("\r", "")
            map["data_format"] = dataFormat
            map["data_type"] = dataType
            map["sign_data"] = signData
            map["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            map["nonce"] = StsBaseUtil.getRandomNumber()
            map["time"] = (System.currentTimeMillis()).toString()
            CertHttpOps.instance.verifySign(
                activity,
                map,
                callback
            )
        } else {
            callback.invoke(it)
        }
    }
}
