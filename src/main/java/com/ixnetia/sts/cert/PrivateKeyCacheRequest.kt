/*
 * Builds and sends a private-key caching request once the previous step reports 10503. It gathers
 * the app key, secret key, unique id and sign private key from StsCacheUtil, adds device, pn,
 * nonce and time fields, and hands the map to CertHttpOps.cachePrivateKey with the callback. Any
 * other code is returned as a PKCacheResult.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class PrivateKeyCacheRequest(
    private val activity: Activity,
    private val pn: String,
    private val callback: (Any) -> Unit
) : Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == 10503) {
            val map: HashMap<String, String> = HashMap()
            map["app_key"] = StsCacheUtil.getAppKey(activity)
            map["secret_key"] = StsCacheUtil.getSecretKey(activity)
            map["unique_id"] = StsCacheUtil.getUniqueId(activity)
            map["sign_private_key"] = StsCacheUtil.getSignPrivateKey(activity)
            map["version"] = "75"
            map["equipment_type"] = "android"
            map["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            map["token_time"] = "0"
            map["pn"] = pn
            map["nonce"] = StsBaseUtil.getRandomNumber()
            // time is the wall-clock time in milliseconds since the epoch, converted to a decimal
            // string.
            map["time"] = (System.currentTimeMillis()).toString()
            CertHttpOps.instance.cachePrivateKey(
                activity,
                map,
                callback
            )
        } else {
            callback.invoke(PKCacheResult(it.resultCode, it.resultMsg))
        }
    }
}
