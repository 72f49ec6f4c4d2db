/*
 * Sends the locally stored keys through CertHttpOps.syncKeys, but first checks that a certificate
 * exists. If StsCacheUtil.isCertExist is false, the cache is cleared and a CommonResult with code
 * 10502 goes to the callback. Otherwise the app and secret keys, unique id, both private keys and
 * the device fields are sent. The incoming result is not read.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class QueryKeysRequest(
    private val activity: Activity,
    private val callback: (Any) -> Unit
) : Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        if (!StsCacheUtil.isCertExist(activity)) {
            StsCacheUtil.clearCache(activity)
            callback(CommonResult(10502, "证书不存在或已损坏"))
        } else {
            val map: HashMap<String, String> = HashMap()
            map["app_key"] = StsCacheUtil.getAppKey(activity)
            map["secret_key"] = StsCacheUtil.getSecretKey(activity)
            map["unique_id"] = StsCacheUtil.getUniqueId(activity)
            map["sign_private_key"] = StsCacheUtil.getSignPrivateKey(activity)
            // This request includes enc_private_key, which the private-key caching request does
            // not send.
            map["enc_private_key"] = StsCacheUtil.getEncPrivateKey(activity)
            map["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            map["nonce"] = StsBaseUtil.getRandomNumber()
            map["time"] = (System.currentTimeMillis()).toString()
            map["ci"] = "a"
            CertHttpOps.instance.syncKeys(
                activity,
                map,
                callback
            )
        }
    }

}
