/*
 * Drives the SDK's certificate flows against the local certificate service from CertTestBase and
 * checks both the answers the callbacks deliver and the records the service keeps in
 * service.users. Each flow is started through call, which waits on the main looper for its single
 * answer. Order matters: most flows need a certificate applied first, through applyUser or
 * getCert, and answer 10502 until then. StsCacheUtil holds the device's copy of the certificates
 * and keys, which the flows both fill and read.
 */
package com.ixnetia.sts

import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsCacheUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CertFlowsTest : CertTestBase() {

    /**
     * The phone number here is the one getCert passes later, and submitUserInfo checks fields of
     * this user against the service record.
     */
    private val user = StsUserInfo("张三", "13800000000", "上海", "zhang@example.org")

    /**
     * Applies a user certificate and returns its answer; the declared return type lets call infer
     * its type argument.
     */
    private fun applyUser(): ApplyCertResult = call { StsSdk.applyUserCert(activity, user, it) }

    @Test
    fun eachApplicationIssuesAndStoresACertificatePair() {
        // Five application kinds, each taking the answer callback; the explicit function type lets
        // call(apply) infer ApplyCertResult.
        val applications = listOf<(((ApplyCertResult) -> Unit) -> Unit)>(
            { StsSdk.applyUserCert(activity, user, it) },
            { StsSdk.applyBiometricCert(activity, "123456", true, user, it) },
            { StsSdk.applyCompanyCert(activity, StsCompanyInfo("示例公司", "02100000000"), it) },
            { StsSdk.applyQcidCert(activity, "QC-001", it) },
            { StsSdk.applyVhCert(activity, StsVHInfo("李四"), it) }
        )
        for (apply in applications) {
            // Clearing the device cache makes the first call issue a new pair, while the service's
            // records stay, which is why five users remain at the end.
            StsCacheUtil.clearCache(activity)
            val issued = call(apply)
            // resultMsg is the assertion message, so a failure shows the service's reason.
            assertEquals(issued.resultMsg, 1, issued.resultCode)
            assertEquals(StsCacheUtil.getSignCert(activity), issued.signCert)
            assertTrue(issued.enCert.isNotEmpty() && issued.stsCertInfo.isNotEmpty())
            assertTrue(StsCacheUtil.isCertExist(activity))

            // with a certificate present the stored one is answered
            val stored = call(apply)
            // With the pair cached, a second application answers 10503 and returns the same
            // certificates instead of issuing new ones.
            assertEquals(10503, stored.resultCode)
            assertEquals(issued.signCert, stored.signCert)
            assertEquals(issued.enCert, stored.enCert)
        }
        // One service user per kind: the cached second calls add none.
        assertEquals(5, service.users.size)
        // The biometric application passed true, and the service record holds it as the string
        // "true".
        assertEquals("true", service.users.values.first { it.info.optString("type") == "biometric" }.info.getString("biometric"))
    }

    @Test
    fun applicationErrorsPassThrough() {
        // A wrong secret gives 10401. The service is stopped only after this check, so the next
        // call with correct credentials fails with 10500, and empty app id, secret and base give
        // 10501.
        StsSdk.init(activity, "app-1", "wrong", service.base)
        assertEquals(10401, applyUser().resultCode)
        service.stop()
        StsSdk.init(activity, "app-1", "secret-1", service.base)
        assertEquals(10500, applyUser().resultCode)
        StsSdk.init(activity, "", "", "")
        assertEquals(10501, applyUser().resultCode)
    }

    @Test
    fun getCertAppliesWhenNeededAndCheckOnlyReports() {
        // checkCert only reports: with no certificate it answers 10502 and asks the service for
        // nothing.
        val checked = call<Any> { StsSdk.checkCert(activity, 1, it) } as GetCertResult
        assertEquals(10502, checked.resultCode)
        assertTrue(service.users.isEmpty())

        // getCert with no certificate applies for one, answers 10503 with the signing certificate
        // for type 1, and passes the department number into the service record.
        val applied = call<Any> { StsSdk.getCert(activity, 1, "13800000000", "D-7", it) } as GetCertResult
        assertEquals(10503, applied.resultCode)
        assertEquals(StsCacheUtil.getSignCert(activity), applied.cert)
        assertEquals("D-7", service.users.values.single().info.getString("department_no"))

        // Type 2 answers the encryption certificate from the cache; the user count of 1 shows no
        // second application.
        val encryption = call<Any> { StsSdk.getCert(activity, 2, "13800000000", "D-7", it) } as GetCertResult
        assertEquals(StsCacheUtil.getEncCert(activity), encryption.cert)
        assertEquals(1, service.users.size)
    }

    @Test
    fun infoIsSubmittedOnlyWithACertificate() {
        // Before any certificate, submitting info answers 10502.
        assertEquals(10502, (call<Any> { StsSdk.submitUserInfo(activity, user, it) } as CommonResult).resultCode)
        applyUser()
        // record is the service's live object, so the reads below see what later submissions
        // change.
        val record = service.users.values.single()

        assertEquals(1, (call<Any> { StsSdk.submitUserInfo(activity, StsUserInfo("张三", "13900000000", "北京", "z@example.org"), it) } as CommonResult).resultCode)
        assertEquals("北京", record.info.getString("user_city"))
        // The VH name and the company name both land in user_name, each overwriting the last.
        assertEquals(1, (call<Any> { StsSdk.submitVHInfo(activity, StsVHInfo("张三丰"), it) } as CommonResult).resultCode)
        assertEquals("张三丰", record.info.getString("user_name"))
        assertEquals(1, call<CommonResult> { StsSdk.submitCompanyInfo(activity, StsCompanyInfo("新公司", "02199999999"), it) }.resultCode)
        assertEquals("新公司", record.info.getString("user_name"))
    }

    @Test
    fun statusUpdatesFreezeUnfreezeAndRevoke() {
        applyUser()
        val record = service.users.values.single()
        // Status 1 freezes and 2 reactivates; 0 revokes and also removes the device's certificate.
        call<Any> { StsSdk.updateCertStatus(activity, 1, it) }
        assertEquals("frozen", record.status)
        call<Any> { StsSdk.updateCertStatus(activity, 2, it) }
        assertEquals("active", record.status)
        val revoked = call<Any> { StsSdk.updateCertStatus(activity, 0, it) } as CommonResult
        assertEquals(1, revoked.resultCode)
        assertEquals("revoked", record.status)
        assertFalse(StsCacheUtil.isCertExist(activity))
    }

    @Test
    fun keysAreSyncedAndUseDataQueried() {
        // Without a certificate queryKeys answers 10502 with the same message as other
        // missing-certificate cases.
        val missing = call<Any> { StsSdk.queryKeys(activity, it) } as CommonResult
        assertEquals(10502, missing.resultCode)
        assertEquals("证书不存在或已损坏", missing.resultMsg)

        applyUser()
        // After applying, queryKeys sends the device's signing private key, which the service
        // keeps in keyBackup.
        assertEquals(1, (call<Any> { StsSdk.queryKeys(activity, it) } as CommonResult).resultCode)
        assertEquals(StsCacheUtil.getSignPrivateKey(activity), service.users.values.single().keyBackup.getString("sign_private_key"))

        // No use data stored yet gives 10530; after an upload, queryUseId answers the uploaded
        // string as resultData.
        assertEquals(10530, (call<Any> { StsSdk.queryUseId(activity, it) } as CommonResult).resultCode)
        call<CommonResult> { StsSdk.uploadSignImage(activity, "aW1hZ2U=", it) }
        val stored = call<Any> { StsSdk.queryUseId(activity, it) } as CommonResult
        assertEquals(1, stored.resultCode)
        assertEquals("aW1hZ2U=", stored.resultData)
    }
}
