/*
 * Starts signature-image creation through SignImageDispatcher.createSignImg with the stored
 * setting and callback, regardless of the incoming result, which is not read.
 */
package com.ixnetia.sts.cert

import android.app.Activity

import com.ixnetia.sts.dispatch.SignImageDispatcher
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsSignImgSetting

internal class SignImageSettingRequest(
    private val activity: Activity,
    private val stsSignImgSetting: StsSignImgSetting,
    private val callback: (Any) -> Unit
) : Function1<CommonResult, Unit> {
    override fun invoke(it: CommonResult) {
        SignImageDispatcher.instance.createSignImg(activity, stsSignImgSetting, callback)
    }

}
