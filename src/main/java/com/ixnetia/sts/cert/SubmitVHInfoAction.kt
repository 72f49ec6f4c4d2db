/*
 * Submits StsVHInfo on result 10503 through CertHttpOps.submitInfo, the same call used for
 * StsUserInfo. The map carries only user_name from the info, alongside the cached app key, secret
 * key and unique id and the device, nonce, ci and time fields.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class SubmitVHInfoAction(
    private val activity: Activity,
    private val info: StsVHInfo,
    private val callback: (Any) -> Unit
) : Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == 10503) {
            val map: HashMap<String, String> = HashMap()
            map["app_key"] = StsCacheUtil.getAppKey(activity)
            map["secret_key"] = StsCacheUtil.getSecretKey(activity)
            map["unique_id"] = StsCacheUtil.getUniqueId(activity)
            map["user_name"] = info.userName
            map["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            map["nonce"] = StsBaseUtil.getRandomNumber()
            map["ci"] = "a"
            map["time"] = (System.currentTimeMillis()).toString()

            CertHttpOps.instance.submitInfo(
                activity,
                map,
                callback
            )
        } else {
            // The incoming CommonResult object is forwarded, not rewrapped, so the callback sees
            // whatever type and fields the earlier step produced.
            callback.invoke(it)
        }
    }
}
