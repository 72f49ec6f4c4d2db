package com.ixnetia.sts.util

import android.app.Activity
import android.os.Build
import android.provider.Settings
import java.security.SecureRandom

object StsBaseUtil {
    private val random = SecureRandom()

    /** The device as the service knows it: platform, model and ANDROID_ID. */
    fun getDeviceIdentification(activity: Activity): String {
        val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        return "android|" + Build.MODEL + "|" + androidId
    }

    /** A fresh 16-digit nonce. */
    fun getRandomNumber(): String {
        val digits = StringBuilder()
        repeat(16) { digits.append(random.nextInt(10)) }
        return digits.toString()
    }
}
