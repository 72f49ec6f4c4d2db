/*
 * Makes sure a signature image is available without reading the incoming result. It asks
 * CertFlowCore.querySignImg for an existing image and returns it when that query gives code 1.
 * Otherwise it calls CertFlowCore.setSignImg with the stored setting and the same callback.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsSignImgSetting

internal class SignImageContinuation(private val activity: Activity, private val callback:(Any)-> Unit, private val stsSignImgSetting: StsSignImgSetting) :
    Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        CertFlowCore.instance.querySignImg(activity) { signImgResult ->
            if (signImgResult.resultCode == 1){
                callback.invoke(signImgResult)
            } else {
                // no existing signature image: fall back to setting one up
                CertFlowCore.instance.setSignImg(activity, stsSignImgSetting, callback)
            }
        }
    }
}
