/*
 * Tests the operations that use the device's certificate keys: login, sign and seal, encryption
 * round trips, signature checks, private key caching through a dialog, QR scanning and signature
 * images. The @Before method applies a user certificate, so every test starts with keys in
 * StsCacheUtil. service.operations lists, in order, each operation the service received, and
 * service.useData holds the stored signature image, so tests check both the callback answer and
 * what reached the service. Answers are collected by idling the main looper, through call or
 * pkCacheChoosing.
 */
package com.ixnetia.sts

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.util.Base64
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsCacheUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CertKeysTest : CertTestBase() {

    @Before
    fun applied() {
        // Every test begins with a certificate; tests needing none clear the cache themselves.
        call { StsSdk.applyUserCert(activity, StsUserInfo("张三", "13800000000", "上海", "z@example.org"), it) }
    }

    @Test
    fun loginSignAndSealAreSignedWithTheDevicesKey() {
        // Login, sign and seal each post one operation, which is why the ops list reads login,
        // sign, seal in call order.
        val login = call<Any> { StsSdk.certLogin(activity, "PN-1", "challenge", "text", "1", it) } as CertLoginResult
        assertEquals(login.resultMsg, 1, login.resultCode)
        // With format "base64" the data is given as Base64 of the raw bytes, encoded without line
        // wrapping.
        val signed = call<Any> { StsSdk.certSign(activity, "PN-2", Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP), "base64", "2", it) } as CertSignResult
        assertEquals(1, signed.resultCode)
        assertTrue(signed.resultData.isNotEmpty())
        val seal = call<Any> { StsSdk.certSeal(activity, "PN-3", it) } as CertSealResult
        assertEquals(1, seal.resultCode)
        assertEquals(listOf("login", "sign", "seal"), service.operations.map { it.getString("op") })
        assertEquals("PN-3", service.operations[2].getString("pn"))

        // keys that can't be read fail preprocessing; a missing certificate fails the precondition
        StsCacheUtil.saveCert(activity, StsCacheUtil.getUniqueId(activity), StsCacheUtil.getUseId(activity),
            StsCacheUtil.getSignCert(activity), StsCacheUtil.getEncCert(activity), "", "broken", "broken")
        // Unreadable keys answer 10502 with the same message as a missing certificate.
        val broken = call<Any> { StsSdk.certSeal(activity, "PN-4", it) } as CertSealResult
        assertEquals(10502, broken.resultCode)
        assertEquals("证书不存在或已损坏", broken.resultMsg)
        StsCacheUtil.clearCache(activity)
        val none = call<Any> { StsSdk.certLogin(activity, "PN-5", "challenge", "text", "1", it) }
        // The type check also proves the cleared cache still yields a CertLoginResult rather than
        // another result type.
        assertTrue(none is CertLoginResult && none.resultCode == 10502)
    }

    @Test
    fun dataEncryptedForTheCertificateDecryptsOnTheDevice() {
        // The text carries a CRLF, and the expected decryption omits it, so the round trip is
        // expected to drop that line break.
        val encrypted = call<CertEncryptResult> { StsSdk.encrypt(activity, "合同\r\n内容", "text", "1", it) }
        assertEquals(1, encrypted.resultCode)
        val decrypted = call<CertDecryptResult> { StsSdk.decrypt(activity, "PN-6", encrypted.resultData, "text", "1", it) }
        assertEquals(1, decrypted.resultCode)
        assertEquals("合同内容", decrypted.resultData)
        // "AAAA" is valid Base64 but not a ciphertext, giving 10521.
        val garbage = call<CertDecryptResult> { StsSdk.decrypt(activity, "PN-6", "AAAA", "text", "1", it) }
        assertEquals(10521, garbage.resultCode)
    }

    @Test
    fun aGoodSignatureVerifiesAndATamperedOneDoesNot() {
        val signed = call<Any> { StsSdk.certSign(activity, "PN-7", "付款\n100元", "text", "1", it) } as CertSignResult
        val good = call<Any> { StsSdk.verifySign(activity, "付款\n100元", "text", "1", signed.resultData, it) } as CommonResult
        assertEquals(1, good.resultCode)
        // Base64.DEFAULT wraps lines at 76 characters, so the 136-character encoding of 100 bytes
        // carries embedded newlines that the base64 path must accept.
        val wrapped = Base64.encodeToString(ByteArray(100) { it.toByte() }, Base64.DEFAULT)
        assertEquals(1, (call<Any> { StsSdk.certSign(activity, "PN-7", wrapped, "base64", "1", it) } as CertSignResult).resultCode)
        // Changing the signed text gives 10520.
        val tampered = call<Any> { StsSdk.verifySign(activity, "付款900元", "text", "1", signed.resultData, it) } as CommonResult
        assertEquals(10520, tampered.resultCode)
    }

    /**
     * Starts initPKCache, lets the caller act on the dialog it opens, and returns the one answer;
     * single fails if none or several arrive.
     */
    private fun pkCacheChoosing(choose: (AlertDialog) -> Unit): PKCacheResult {
        // Resetting makes getLatestAlertDialog return the dialog this call opened, not one left by
        // an earlier call.
        ShadowAlertDialog.reset()
        // A thread-safe list, as in call, so the answer is seen whichever thread adds it.
        val answers = java.util.concurrent.CopyOnWriteArrayList<PKCacheResult>()
        StsSdk.initPKCache(activity, "PN-8") { answers.add(it) }
        choose(ShadowAlertDialog.getLatestAlertDialog())
        idleUntil { answers.isNotEmpty() }
        return answers.single()
    }

    @Test
    fun theKeyCacheAsksTheUserAndSendsTheChosenTime() {
        val cancelled = pkCacheChoosing { it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() }
        // Cancelling answers 10306 and sends nothing to the service.
        assertEquals(10306, cancelled.resultCode)
        assertEquals("用户取消", cancelled.resultMsg)
        assertTrue(service.operations.isEmpty())

        // Choosing the first item sends token_time "300" with token_attach "false|true".
        val cached = pkCacheChoosing { shadowOf(it).clickOnItem(0) }
        assertEquals(1, cached.resultCode)
        assertEquals("300", service.operations[0].getString("token_time"))
        assertEquals("false|true", service.operations[0].getString("token_attach"))

        // cachePrivateKey skips the dialog, sends token_time "0" and includes the signing private
        // key.
        val direct = call<Any> { StsSdk.cachePrivateKey(activity, "PN-9", it) } as PKCacheResult
        assertEquals(1, direct.resultCode)
        assertEquals("0", service.operations[1].getString("token_time"))
        assertEquals(StsCacheUtil.getSignPrivateKey(activity), service.operations[1].getString("sign_private_key"))
    }

    @Test
    fun aScannedQrMustPointAtTheService() {
        // A QR URL outside the service base is refused with 10512 before anything is sent, so only
        // the second scan appears in operations.
        val foreign = call<CommonResult> { StsSdk.scanCert(activity, StsScanInfo("https://elsewhere.example/sts/scan", "PN-10"), it) }
        assertEquals(10512, foreign.resultCode)
        assertEquals("二维码错误", foreign.resultMsg)
        val scanned = call<CommonResult> { StsSdk.scanCert(activity, StsScanInfo(service.base + "/sts/scan", "PN-10"), it) }
        assertEquals(1, scanned.resultCode)
        assertEquals("PN-10", service.operations.single().getString("pn"))
    }

    @Test
    fun signatureImagesAreUploadedQueriedOrMade() {
        val setting = StsSignImgSetting("张三")
        // none stored yet: one is made from the setting
        assertEquals(1, (call<Any> { StsSdk.signImage(activity, setting, it) } as CommonResult).resultCode)
        val png = Base64.decode(service.useData.values.single(), Base64.NO_WRAP)
        assertEquals(400, BitmapFactory.decodeByteArray(png, 0, png.size).width)
        // now it exists: the query answers it
        val queried = call<Any> { StsSdk.signImage(activity, setting, it) } as CommonResult
        assertEquals(service.useData.values.single(), queried.resultData)

        assertEquals(1, call<CommonResult> { StsSdk.uploadSignImage(activity, "aGFuZA==", it) }.resultCode)
        assertEquals("aGFuZA==", service.useData.values.single())
        // A new setting makes and stores a fresh image, replacing the uploaded one;
        // createSignImage then succeeds even though an image is stored.
        assertEquals(1, call<CommonResult> { StsSdk.setSignImage(activity, StsSignImgSetting("李四", 200, 80), it) }.resultCode)
        assertNotEquals("aGFuZA==", service.useData.values.single())
        assertEquals(1, (call<Any> { StsSdk.createSignImage(activity, setting, it) } as CommonResult).resultCode)
    }
}
