/*
 * Builds user-certificate applications for CertFlowCore.applyCert. Both entry points share the
 * four user fields, and the biometric one adds a pin hash and a flag under type biometric.
 */
package com.ixnetia.sts.ops

import android.app.Activity
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsUserInfo
import java.security.MessageDigest

object UserCertOps {

    fun applyUserCert(activity: Activity, info: StsUserInfo, callback: (ApplyCertResult) -> Unit) =
        CertFlowCore.applyCert(activity, "user", userDetails(info), callback)

    /** The pin goes to the service only as its SHA-256, with whether biometrics unlock the keys. */
    fun applyBiometricCert(activity: Activity, pin: String, biometricFlag: Boolean, info: StsUserInfo, callback: (ApplyCertResult) -> Unit) {
        val details = userDetails(info)
        // Kotlin's toByteArray uses UTF-8 by default, and the 32-byte digest becomes 64 lower-case
        // hex characters.
        details["pin_hash"] = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
        // Sent as the text true or false.
        details["biometric"] = biometricFlag.toString()
        CertFlowCore.applyCert(activity, "biometric", details, callback)
    }

    /**
     * A mutable HashMap, so applyBiometricCert can add its fields.
     */
    private fun userDetails(info: StsUserInfo) = hashMapOf(
        "user_name" to info.userName, "phone_num" to info.phoneNum, "user_city" to info.userCity, "user_email" to info.userEmail
    )
}
