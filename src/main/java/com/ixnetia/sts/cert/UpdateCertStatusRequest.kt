/*
 * Changes the certificate's status once the previous step reports 10503. statusType is mapped to
 * an update_type string and sent with cached credentials and device fields through
 * CertHttpOps.updateCertStatus, which also receives that string as a separate argument. Other
 * results are forwarded unchanged.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class UpdateCertStatusRequest(
    private val statusType: Int,
    private val activity: Activity,
    private val callback: (Any) -> Unit
) : Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == 10503) {
            // Only 1 and 2 have their own mapping; every other value, including 0 or negatives,
            // falls to revoke, so statusType 3 and statusType 7 both send "revoke".
            val updateStatusType = when(statusType){
                1->"freeze"
                2->"unfreeze"
                else->"revoke"
            }
            val map: HashMap<String, String> = HashMap()
            map["app_key"] = StsCacheUtil.getAppKey(activity)
            map["secret_key"] = StsCacheUtil.getSecretKey(activity)
            map["unique_id"] = StsCacheUtil.getUniqueId(activity)
            map["update_type"] = updateStatusType
            map["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            map["nonce"] = StsBaseUtil.getRandomNumber()
            map["time"] = (System.currentTimeMillis()).toString()
            CertHttpOps.instance.updateCertStatus(activity, updateStatusType, map, callback)
        } else {
            callback.invoke(it)
        }
    }
}
