/*
 * Sends a use-data query through CertHttpOps.queryUseData, keyed by the stored use id as data_id
 * with type fixed to 2, plus app and secret keys, device identification, nonce and time. The
 * incoming CommonResult is never read, so the query proceeds whatever the previous step returned.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class QueryUseIdRequest(
    private val activity: Activity,
    private val callback: (Any) -> Unit
) : Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        val map: HashMap<String, String> = HashMap()
        map["app_key"] = StsCacheUtil.getAppKey(activity)
        map["secret_key"] = StsCacheUtil.getSecretKey(activity)
        map["type"] = "2"
        map["data_id"] = StsCacheUtil.getUseId(activity)
        map["phone_info"] = StsBaseUtil.getDeviceIdentification(
            activity
        )
        map["nonce"] = StsBaseUtil.getRandomNumber()
        map["time"] = (System.currentTimeMillis()).toString()
        CertHttpOps.instance.queryUseData(
            activity,
            map,
            callback
        )
    }

}
