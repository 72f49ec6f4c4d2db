/*
 * Submits the user's profile when the previous step reports 10503. Name, phone number, city and
 * email from StsUserInfo are combined with the cached app key, secret key and unique id, plus
 * device, nonce, ci and time fields, then sent through CertHttpOps.submitInfo. Any other result
 * goes back to the callback unchanged.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class SubmitUserInfoAction(
    private val activity: Activity,
    private val info: StsUserInfo,
    private val callback: (Any) -> Unit
) : Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == 10503) {
            val map: HashMap<String, String> = HashMap()
            map["app_key"] = StsCacheUtil.getAppKey(activity)
            map["secret_key"] = StsCacheUtil.getSecretKey(activity)
            map["unique_id"] = StsCacheUtil.getUniqueId(activity)
            // SubmitVHInfoAction uses the same submitInfo call but sends only user_name, so the
            // two requests differ in which info fields are present.
            map["user_name"] = info.userName
            map["phone_num"] = info.phoneNum
            map["user_city"] = info.userCity
            map["user_email"] = info.userEmail
            map["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            map["nonce"] = StsBaseUtil.getRandomNumber()
            map["ci"] = "a"
            map["time"] = (System.currentTimeMillis()).toString()
            CertHttpOps.instance.submitInfo(activity, map, callback)
        } else {
            callback.invoke(it)
        }
    }
}
