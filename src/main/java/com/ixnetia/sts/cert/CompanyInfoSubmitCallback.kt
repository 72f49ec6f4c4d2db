/*
 * Continues a precondition check by submitting company details. On 10503 it builds a form of
 * cached app credentials, company name, phone number, device identification, a random nonce and
 * the current time, then hands it and the caller's callback to CertHttpOps.postCompanyInfo. Any
 * other result is forwarded untouched.
 */
package com.ixnetia.sts.cert

import android.app.Activity
import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

/**
 * Submits company info on 10503; passes any other result back unchanged.
 */
internal class CompanyInfoSubmitCallback(
    private val activity: Activity,
    private val stsCompanyInfo: StsCompanyInfo,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {
    override fun invoke(commonResult: CommonResult) {
        if (commonResult.resultCode == 10503) {
            val params = HashMap<String, String>()
            params.put("app_key", StsCacheUtil.getAppKey(activity))
            params.put("secret_key", StsCacheUtil.getSecretKey(activity))
            params.put("unique_id", StsCacheUtil.getUniqueId(activity))
            // The company name travels under the user_name key.
            params.put("user_name", stsCompanyInfo.companyName)
            params.put("phone_num", stsCompanyInfo.phoneNum)
            params.put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            params.put("nonce", StsBaseUtil.getRandomNumber())
            params.put("ci", "a")
            // This is milliseconds since the epoch as a decimal string, taken at the moment the
            // form is built.
            params.put("time", System.currentTimeMillis().toString())
            CertHttpOps.postCompanyInfo(activity, params, callback)
        } else {
            callback(commonResult)
        }
    }
}
