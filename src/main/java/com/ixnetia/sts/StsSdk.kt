/*
 * Each public method other than init wraps its arguments and the caller's callback in a flow
 * object and passes it, through run, to CertFlowCore.checkCert. checkCert calls that object at
 * once with a CommonResult coded NOT_INITIALIZED (10501), CERT_PRESENT (10503) or NO_CERT (10502).
 * The flow object, which holds the caller's callback, decides what follows from that code. The
 * precondition reads the app key, base URL and certificate presence through StsCacheUtil. For that
 * reason init has to come first, or every other call gets NOT_INITIALIZED.
 */
package com.ixnetia.sts

import android.app.Activity
import com.ixnetia.sts.cert.ApplyBiometricCertCallback
import com.ixnetia.sts.cert.ApplyCompanyCertCallback
import com.ixnetia.sts.cert.ApplyQcidCertCallback
import com.ixnetia.sts.cert.ApplyUserCertCallback
import com.ixnetia.sts.cert.ApplyVhCertCallback
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.cert.CertLoginContinuation
import com.ixnetia.sts.cert.CertSealContinuation
import com.ixnetia.sts.cert.CertSignContinuation
import com.ixnetia.sts.cert.CompanyInfoSubmitCallback
import com.ixnetia.sts.cert.DecryptCertCallback
import com.ixnetia.sts.cert.EncryptDataCallback
import com.ixnetia.sts.cert.GetCertCheckContinuation
import com.ixnetia.sts.cert.GetCertContinuation
import com.ixnetia.sts.cert.PKCacheInitCallback
import com.ixnetia.sts.cert.PrivateKeyCacheRequest
import com.ixnetia.sts.cert.QueryKeysRequest
import com.ixnetia.sts.cert.QueryUseIdRequest
import com.ixnetia.sts.cert.ScanCertCallback
import com.ixnetia.sts.cert.SignDataRequest
import com.ixnetia.sts.cert.SignImageCallback
import com.ixnetia.sts.cert.SignImageContinuation
import com.ixnetia.sts.cert.SignImageSettingCallback
import com.ixnetia.sts.cert.SignImageSettingRequest
import com.ixnetia.sts.cert.SubmitUserInfoAction
import com.ixnetia.sts.cert.SubmitVHInfoAction
import com.ixnetia.sts.cert.UpdateCertStatusRequest
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsCacheUtil

/**
 * The certificate SDK's entry: init keeps the app's keys and the service's base URL; every other
 * call runs the precondition (CertFlowCore.checkCert) and hands its answer to the flow.
 */
object StsSdk {

    /**
     * Returns whatever saveSettings returns. The precondition reads the app key and base URL back
     * through StsCacheUtil and treats the SDK as not initialized if either one is empty.
     */
    fun init(activity: Activity, appKey: String, secretKey: String, baseUrl: String) =
        StsCacheUtil.saveSettings(activity, appKey, secretKey, baseUrl)

    /**
     * Runs the precondition with the flow as its callback. checkCert calls the flow on the calling
     * thread, with exactly one of the three codes, before run returns.
     */
    private fun run(activity: Activity, flow: (CommonResult) -> Unit) = CertFlowCore.checkCert(activity, flow)

    /**
     * The flow constructors take their arguments in differing orders: callback first in
     * GetCertContinuation, status type first in UpdateCertStatusRequest, scan info first in
     * ScanCertCallback, and setting last in SignImageContinuation. Match each one's own order when
     * adding or changing a call.
     */
    fun applyUserCert(activity: Activity, info: StsUserInfo, callback: (ApplyCertResult) -> Unit) =
        run(activity, ApplyUserCertCallback(activity, info, callback))

    /**
     * pin and biometricFlag go only to the flow object. The precondition sees just the activity.
     */
    fun applyBiometricCert(activity: Activity, pin: String, biometricFlag: Boolean, info: StsUserInfo, callback: (ApplyCertResult) -> Unit) =
        run(activity, ApplyBiometricCertCallback(activity, pin, biometricFlag, info, callback))

    fun applyCompanyCert(activity: Activity, info: StsCompanyInfo, callback: (ApplyCertResult) -> Unit) =
        run(activity, ApplyCompanyCertCallback(activity, info, callback))

    fun applyQcidCert(activity: Activity, qcid: String, callback: (ApplyCertResult) -> Unit) =
        run(activity, ApplyQcidCertCallback(activity, qcid, callback))

    fun applyVhCert(activity: Activity, info: StsVHInfo, callback: (ApplyCertResult) -> Unit) =
        run(activity, ApplyVhCertCallback(activity, info, callback))

    /** The stored certificate of certType, applying for one (phoneNum, departmentNo) when there is none. */
    fun getCert(activity: Activity, certType: Int, phoneNum: String, departmentNo: String, callback: (Any) -> Unit) =
        run(activity, GetCertContinuation(callback, activity, certType, phoneNum, departmentNo))

    /**
     * This checkCert builds a GetCertCheckContinuation. As for every call, CertFlowCore.checkCert
     * still runs first, so these are two separate steps.
     */
    fun checkCert(activity: Activity, certType: Int, callback: (Any) -> Unit) =
        run(activity, GetCertCheckContinuation(callback, activity, certType))

    fun submitUserInfo(activity: Activity, info: StsUserInfo, callback: (Any) -> Unit) =
        run(activity, SubmitUserInfoAction(activity, info, callback))

    fun submitVHInfo(activity: Activity, info: StsVHInfo, callback: (Any) -> Unit) =
        run(activity, SubmitVHInfoAction(activity, info, callback))

    /**
     * This callback is typed CommonResult, whereas submitUserInfo and submitVHInfo take Any.
     */
    fun submitCompanyInfo(activity: Activity, info: StsCompanyInfo, callback: (CommonResult) -> Unit) =
        run(activity, CompanyInfoSubmitCallback(activity, info, callback))

    /** statusType 1 freezes the certificate, 2 unfreezes it, anything else revokes it. */
    fun updateCertStatus(activity: Activity, statusType: Int, callback: (Any) -> Unit) =
        run(activity, UpdateCertStatusRequest(statusType, activity, callback))

    /**
     * queryKeys and queryUseId take no input besides the activity and the callback.
     */
    fun queryKeys(activity: Activity, callback: (Any) -> Unit) = run(activity, QueryKeysRequest(activity, callback))

    fun queryUseId(activity: Activity, callback: (Any) -> Unit) = run(activity, QueryUseIdRequest(activity, callback))

    /**
     * pn is passed to the flow unchanged. In CertFlowCore, pn is the operation name that StsKit
     * carries and that is sent along with a signature.
     */
    fun certLogin(activity: Activity, pn: String, data: String, dataFormat: String, dataType: String, callback: (Any) -> Unit) =
        run(activity, CertLoginContinuation(activity, pn, data, dataFormat, dataType, callback))

    fun certSign(activity: Activity, pn: String, data: String, dataFormat: String, dataType: String, callback: (Any) -> Unit) =
        run(activity, CertSignContinuation(activity, pn, data, dataFormat, dataType, callback))

    fun certSeal(activity: Activity, pn: String, callback: (Any) -> Unit) =
        run(activity, CertSealContinuation(activity, pn, callback))

    /**
     * decData is the ciphertext. In the example it is the resultData of an encrypt answer.
     */
    fun decrypt(activity: Activity, pn: String, decData: String, dataFormat: String, dataType: String, callback: (CertDecryptResult) -> Unit) =
        run(activity, DecryptCertCallback(activity, pn, decData, dataFormat, dataType, callback))

    fun encrypt(activity: Activity, data: String, dataFormat: String, dataType: String, callback: (CertEncryptResult) -> Unit) =
        run(activity, EncryptDataCallback(activity, data, dataFormat, dataType, callback))

    /**
     * signData is the signature to check against data. In the example it is the resultData of a
     * certSign answer.
     */
    fun verifySign(activity: Activity, data: String, dataFormat: String, dataType: String, signData: String, callback: (Any) -> Unit) =
        run(activity, SignDataRequest(activity, data, dataFormat, dataType, signData, callback))

    /**
     * initPKCache answers with a PKCacheResult and cachePrivateKey with an untyped Any, although
     * both take only a pn.
     */
    fun initPKCache(activity: Activity, pn: String, callback: (PKCacheResult) -> Unit) =
        run(activity, PKCacheInitCallback(activity, pn, callback))

    fun cachePrivateKey(activity: Activity, pn: String, callback: (Any) -> Unit) =
        run(activity, PrivateKeyCacheRequest(activity, pn, callback))

    fun scanCert(activity: Activity, scanInfo: StsScanInfo, callback: (CommonResult) -> Unit) =
        run(activity, ScanCertCallback(scanInfo, activity, callback))

    fun uploadSignImage(activity: Activity, imgBase64: String, callback: (CommonResult) -> Unit) =
        run(activity, SignImageCallback(activity, imgBase64, callback))

    /** The stored signature image if there is one, else one made from the setting. */
    fun signImage(activity: Activity, setting: StsSignImgSetting, callback: (Any) -> Unit) =
        run(activity, SignImageContinuation(activity, callback, setting))

    /**
     * setSignImage and createSignImage both take a setting. They differ in the flow object they
     * build and in the callback type: CommonResult versus Any.
     */
    fun setSignImage(activity: Activity, setting: StsSignImgSetting, callback: (CommonResult) -> Unit) =
        run(activity, SignImageSettingCallback(activity, setting, callback))

    fun createSignImage(activity: Activity, setting: StsSignImgSetting, callback: (Any) -> Unit) =
        run(activity, SignImageSettingRequest(activity, setting, callback))
}
