/*
 * Runs each certificate flow of StsSdk once, in order, against the test activity, and prints every
 * answer's code, message and the start of its data. Later steps reuse earlier answers: the
 * signature from certSign goes to verifySign twice, and the ciphertext from encrypt goes to
 * decrypt. Every flow runs the SDK's precondition first, so what later steps report depends on the
 * state that earlier steps left behind.
 */
package cert

import com.ixnetia.sts.CertTestBase
import com.ixnetia.sts.StsSdk
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.models.StsUserInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A host app's use of the certificate SDK. CertTestBase gives it an Activity (Robolectric) and
 * the certificate service stand-in, and StsSdk.init has pointed the SDK at that service.
 */
@RunWith(RobolectricTestRunner::class)
class CertExample : CertTestBase() {

    /**
     * Casts any answer to CommonResult, so a result of another type throws ClassCastException.
     * Data is printed only when it is non-empty, and then only its first 24 characters.
     */
    private fun show(flow: String, result: Any) {
        val common = result as CommonResult
        println("cert: $flow -> ${common.resultCode} ${common.resultMsg}" + if (common.resultData.isEmpty()) "" else " data=${common.resultData.take(24)}")
    }

    @Test
    fun certificateFlows() {
        val applied = call<ApplyCertResult> { StsSdk.applyUserCert(activity, StsUserInfo("张三", "13800000000", "上海", "z@example.org"), it) }
        show("applyUserCert", applied)
        show("applyUserCert again", call<ApplyCertResult> { StsSdk.applyUserCert(activity, StsUserInfo("张三"), it) })
        show("getCert", call<Any> { StsSdk.getCert(activity, 1, "13800000000", "D-1", it) })
        show("submitUserInfo", call<Any> { StsSdk.submitUserInfo(activity, StsUserInfo("张三", "13800000000", "北京", "z@example.org"), it) })
        show("queryKeys", call<Any> { StsSdk.queryKeys(activity, it) })

        show("certLogin", call<Any> { StsSdk.certLogin(activity, "PN-1", "challenge", "text", "1", it) })
        // The cast exposes resultData, which is passed on below as the signature to check.
        val signed = call<Any> { StsSdk.certSign(activity, "PN-2", "付款100元", "text", "1", it) } as CommonResult
        show("certSign", signed)
        show("verifySign", call<Any> { StsSdk.verifySign(activity, "付款100元", "text", "1", signed.resultData, it) })
        // The same signature over a changed amount, to print the answer for data that no longer
        // matches it.
        show("verifySign tampered", call<Any> { StsSdk.verifySign(activity, "付款900元", "text", "1", signed.resultData, it) })
        show("certSeal", call<Any> { StsSdk.certSeal(activity, "PN-3", it) })
        val encrypted = call<CertEncryptResult> { StsSdk.encrypt(activity, "合同内容", "text", "1", it) }
        show("encrypt", encrypted)
        show("decrypt", call<CertDecryptResult> { StsSdk.decrypt(activity, "PN-4", encrypted.resultData, "text", "1", it) })
        show("cachePrivateKey", call<Any> { StsSdk.cachePrivateKey(activity, "PN-5", it) })
        show("scanCert", call<CommonResult> { StsSdk.scanCert(activity, StsScanInfo(service.base + "/sts/scan", "PN-6"), it) })
        show("signImage", call<Any> { StsSdk.signImage(activity, StsSignImgSetting("张三"), it) })
        // Status type 3 falls into the revoke case. The checkCert that follows shows what the
        // precondition and the flow report afterwards.
        show("updateCertStatus revoke", call<Any> { StsSdk.updateCertStatus(activity, 3, it) })
        show("checkCert after revoking", call<Any> { StsSdk.checkCert(activity, 1, it) })
    }
}
