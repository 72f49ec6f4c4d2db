/*
 * Runs three nested asynchronous steps: the precondition result must be 10503,
 * CertFlowCore.preprocess for the stored pn must report 1, and StsPKCacheUtil.init with the
 * preprocessed kit must return a time other than "-1". Only then is a form posted through
 * CertHttpOps.postPKCacheInit along with the caller's callback. Each earlier exit calls back once
 * with a PKCacheResult.
 */
package com.ixnetia.sts.cert

import android.app.Activity
import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsPKCacheUtil

/**
 * Preprocesses with the given pn, initialises the PK cache and sends the
 * resulting token parameters.
 */
internal class PKCacheInitCallback(
    private val activity: Activity,
    private val pn: String,
    private val callback: (PKCacheResult) -> Unit
) : (CommonResult) -> Unit {
    override fun invoke(commonResult: CommonResult) {
        if (commonResult.resultCode == 10503) {
            CertFlowCore.preprocess(activity, pn) { preprocessedResult ->
                if (preprocessedResult.resultCode == 1) {
                    val kit = preprocessedResult.kit
                    StsPKCacheUtil.init(activity, kit) { time, pnState ->
                        if ("-1" == time) {
                            callback(PKCacheResult(10306, "用户取消"))
                        } else {
                            val params = HashMap<String, String>()
                            params.put("app_key", StsCacheUtil.getAppKey(activity))
                            params.put("secret_key", StsCacheUtil.getSecretKey(activity))
                            params.put("unique_id", StsCacheUtil.getUniqueId(activity))
                            params.put("sign_private_key", StsCacheUtil.getSignPrivateKey(activity))
                            params.put("version", "75")
                            params.put("equipment_type", "android")
                            params.put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                            // The time string returned by init is sent exactly as given.
                            params.put("token_time", time)
                            val pnValue = if (pnState) "true" else "false"
                            // pnState only controls the second half: true gives "false|true", and
                            // false gives "false|false".
                            params.put("token_attach", String.format("false|%s", pnValue))
                            // The pn sent is the constructor value, the same one passed to
                            // preprocess.
                            params.put("pn", pn)
                            params.put("nonce", StsBaseUtil.getRandomNumber())
                            params.put("time", System.currentTimeMillis().toString())
                            CertHttpOps.postPKCacheInit(activity, params, callback)
                        }
                    }
                } else {
                    // A preprocess code other than 1 is passed on with its message, and init is
                    // then never called.
                    callback(PKCacheResult(preprocessedResult.resultCode, preprocessedResult.resultMsg))
                }
            }
        } else {
            callback(PKCacheResult(commonResult.resultCode, commonResult.resultMsg))
        }
    }
}
