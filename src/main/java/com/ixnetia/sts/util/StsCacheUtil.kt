/*
 * Every value is a string in one private preferences file. saveSettings and saveCert each write
 * their group in one edit, while the getters and isCertExist only read.
 */
package com.ixnetia.sts.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's settings and the device's certificates and private keys, kept in the app's private
 * preferences.
 */
object StsCacheUtil {
    /**
     * Renaming any key orphans values already stored under the old name, since reads would then
     * find nothing.
     */
    private const val NAME = "sts_cache"
    private const val APP_KEY = "app_key"
    private const val SECRET_KEY = "secret_key"
    private const val BASE_URL = "base_url"
    private const val UNIQUE_ID = "unique_id"
    private const val USE_ID = "use_id"
    private const val SIGN_CERT = "sign_cert"
    private const val ENC_CERT = "enc_cert"
    private const val SIGN_CERT_INFO = "sign_cert_info"
    private const val SIGN_PRIVATE_KEY = "sign_private_key"
    private const val ENC_PRIVATE_KEY = "enc_private_key"

    /**
     * Through the application context, any activity reaches the same file.
     */
    private fun prefs(activity: Activity): SharedPreferences =
        activity.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * The elvis also covers a null value, so callers always get a String, empty when the key is
     * missing.
     */
    private fun get(activity: Activity, key: String): String = prefs(activity).getString(key, "") ?: ""

    fun saveSettings(activity: Activity, appKey: String, secretKey: String, baseUrl: String) {
        // Trailing slashes are dropped so CertHttpOps.url adds exactly one, e.g. a base ending in
        // "//" is stored without them; apply writes in the background.
        prefs(activity).edit().putString(APP_KEY, appKey).putString(SECRET_KEY, secretKey)
            .putString(BASE_URL, baseUrl.trimEnd('/')).apply()
    }

    /** Keeps what an application returned and the private keys made for it. */
    fun saveCert(
        activity: Activity, uniqueId: String, useId: String, signCert: String, encCert: String,
        signCertInfo: String, signPrivateKey: String, encPrivateKey: String
    ) {
        // All seven values go through one editor and one apply, so they land together.
        prefs(activity).edit().putString(UNIQUE_ID, uniqueId).putString(USE_ID, useId)
            .putString(SIGN_CERT, signCert).putString(ENC_CERT, encCert).putString(SIGN_CERT_INFO, signCertInfo)
            .putString(SIGN_PRIVATE_KEY, signPrivateKey).putString(ENC_PRIVATE_KEY, encPrivateKey).apply()
    }

    fun getAppKey(activity: Activity) = get(activity, APP_KEY)
    fun getSecretKey(activity: Activity) = get(activity, SECRET_KEY)
    fun getBaseUrl(activity: Activity) = get(activity, BASE_URL)
    fun getUniqueId(activity: Activity) = get(activity, UNIQUE_ID)
    fun getUseId(activity: Activity) = get(activity, USE_ID)
    fun getSignCert(activity: Activity) = get(activity, SIGN_CERT)
    fun getEncCert(activity: Activity) = get(activity, ENC_CERT)
    fun getSignCertInfo(activity: Activity) = get(activity, SIGN_CERT_INFO)
    fun getSignPrivateKey(activity: Activity) = get(activity, SIGN_PRIVATE_KEY)
    fun getEncPrivateKey(activity: Activity) = get(activity, ENC_PRIVATE_KEY)

    /** Both certificates and both private keys are on the device. */
    fun isCertExist(activity: Activity): Boolean =
        listOf(SIGN_CERT, ENC_CERT, SIGN_PRIVATE_KEY, ENC_PRIVATE_KEY).all { get(activity, it).isNotEmpty() }

    /** Forgets the certificates, the keys and the ids; the SDK's settings stay. */
    fun clearCache(activity: Activity) {
        val editor = prefs(activity).edit()
        // These are exactly the seven keys saveCert writes; the app key, secret key and base URL
        // remain.
        listOf(UNIQUE_ID, USE_ID, SIGN_CERT, ENC_CERT, SIGN_CERT_INFO, SIGN_PRIVATE_KEY, ENC_PRIVATE_KEY).forEach { editor.remove(it) }
        editor.apply()
    }
}
