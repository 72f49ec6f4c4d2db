/*
 * Posts a sign image. The form carries cached app credentials, type 2, the cached use id as
 * data_id, the stored base64 image, device identification, nonce and time, and it goes with the
 * caller's callback to CertHttpOps.postSignImage.
 */
package com.ixnetia.sts.cert

import android.app.Activity
import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

/**
 * Sends the sign image (type=2) as base64, whatever the precondition result.
 */
internal class SignImageCallback(
    private val activity: Activity,
    private val imgBase64: String,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {
    override fun invoke(commonResult: CommonResult) {
        val params = HashMap<String, String>()
        params.put("app_key", StsCacheUtil.getAppKey(activity))
        params.put("secret_key", StsCacheUtil.getSecretKey(activity))
        params.put("type", "2")
        params.put("data_id", StsCacheUtil.getUseId(activity))
        // The base64 string is sent unchanged; unlike the encrypt flow, no line breaks are
        // stripped here.
        params.put("data_base64", imgBase64)
        params.put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
        params.put("nonce", StsBaseUtil.getRandomNumber())
        params.put("time", System.currentTimeMillis().toString())
        CertHttpOps.postSignImage(activity, params, callback)
    }
}
