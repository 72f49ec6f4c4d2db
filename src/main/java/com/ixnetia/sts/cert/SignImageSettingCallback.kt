package com.ixnetia.sts.cert

import android.app.Activity
import com.ixnetia.sts.dispatch.SignImageDispatcher
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsSignImgSetting

/**
 * Applies the sign-image setting whatever the precondition result. Note:
 * unlike its siblings this never passes commonResult to the callback —
 * SignImageDispatcher.createSignImg's CommonResult is what reaches
 * the caller.
 */
internal class SignImageSettingCallback(
    private val activity: Activity,
    private val stsSignImgSetting: StsSignImgSetting,
    private val callback: (CommonResult) -> Unit
) : (CommonResult) -> Unit {
    override fun invoke(commonResult: CommonResult) {
        SignImageDispatcher.instance.createSignImg(activity, stsSignImgSetting, callback)
    }
}
