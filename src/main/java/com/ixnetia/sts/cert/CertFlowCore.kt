package com.ixnetia.sts.cert

import android.app.Activity
import android.util.Base64
import com.ixnetia.sts.dispatch.SignImageDispatcher
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.models.PreprocessResult
import com.ixnetia.sts.models.StsKit
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/**
 * The flows' shared steps: the precondition every flow runs first, applying for certificates,
 * readying the keys for an operation and signing with them.
 */
object CertFlowCore {
    val instance = this
    const val NOT_INITIALIZED = 10501
    const val NO_CERT = 10502
    const val CERT_PRESENT = 10503

    /**
     * The precondition: NOT_INITIALIZED before the SDK has its settings, CERT_PRESENT when the
     * device holds its certificates and keys, else NO_CERT.
     */
    fun checkCert(activity: Activity, callback: (CommonResult) -> Unit) {
        when {
            StsCacheUtil.getAppKey(activity).isEmpty() || StsCacheUtil.getBaseUrl(activity).isEmpty() ->
                callback(CommonResult(NOT_INITIALIZED, "SDK未初始化"))
            StsCacheUtil.isCertExist(activity) -> callback(CommonResult(CERT_PRESENT, "证书已存在"))
            else -> callback(CommonResult(NO_CERT, "证书不存在"))
        }
    }

    /** The stored certificate of certType: 1 the signing certificate, anything else the encryption one. */
    fun getCertResult(activity: Activity, certType: Int): GetCertResult {
        val result = GetCertResult(CERT_PRESENT, "证书已存在")
        result.certType = certType
        result.cert = if (certType == 1) StsCacheUtil.getSignCert(activity) else StsCacheUtil.getEncCert(activity)
        result.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
        return result
    }

    /**
     * Applies for a certificate pair of the given type: makes the signing (EC P-256) and encryption
     * (RSA 2048) key pairs here, sends their public parts with the details, and keeps the issued
     * certificates and the private keys.
     */
    internal fun applyCert(activity: Activity, type: String, details: Map<String, String>, callback: (ApplyCertResult) -> Unit) {
        val signPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val encPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val params = HashMap(details)
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["type"] = type
        params["sign_public_key"] = base64(signPair.public.encoded)
        params["enc_public_key"] = base64(encPair.public.encoded)
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        CertHttpOps.request(CertHttpOps.url(activity, "apply"), params) { code, msg, data ->
            val result = ApplyCertResult()
            result.resultCode = code
            result.resultMsg = msg
            if (code == 1) {
                StsCacheUtil.saveCert(
                    activity, data.getString("unique_id"), data.getString("use_id"), data.getString("sign_cert"),
                    data.getString("enc_cert"), data.getString("cert_info"),
                    base64(signPair.private.encoded), base64(encPair.private.encoded)
                )
                result.signCert = StsCacheUtil.getSignCert(activity)
                result.enCert = StsCacheUtil.getEncCert(activity)
                result.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
            }
            callback(result)
        }
    }

    /**
     * Readies the device's keys for the operation pn: code 1 with the kit, or NO_CERT when the keys
     * are missing or damaged.
     */
    fun preprocess(activity: Activity, pn: String, callback: (PreprocessResult) -> Unit) {
        val kit = try {
            StsKit(
                pn, privateKey("EC", StsCacheUtil.getSignPrivateKey(activity)),
                privateKey("RSA", StsCacheUtil.getEncPrivateKey(activity)), StsCacheUtil.getSignCert(activity)
            )
        } catch (e: Exception) {
            callback(PreprocessResult(NO_CERT, "证书不存在或已损坏"))
            return
        }
        callback(PreprocessResult(1, "成功", kit))
    }

    /** Code 1 when the service holds a signature image (type 2) for the user. */
    fun querySignImg(activity: Activity, callback: (CommonResult) -> Unit) {
        val params = HashMap<String, String>()
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["type"] = "2"
        params["data_id"] = StsCacheUtil.getUseId(activity)
        CertHttpOps.queryUseData(activity, params) { callback(it as CommonResult) }
    }

    fun setSignImg(activity: Activity, setting: StsSignImgSetting, callback: (Any) -> Unit) {
        SignImageDispatcher.instance.createSignImg(activity, setting, callback)
    }

    /**
     * Signs bytes with the kit and sends the signature, the signing certificate and extra to url,
     * so the service can verify it; the result carries the signature as resultData.
     */
    internal fun <R : CommonResult> sendSigned(
        activity: Activity, url: String, kit: StsKit, bytes: ByteArray, extra: Map<String, String>,
        make: (Int, String) -> R, callback: (R) -> Unit
    ) {
        val signData = sign(kit, bytes)
        val params = HashMap(extra)
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["unique_id"] = StsCacheUtil.getUniqueId(activity)
        params["pn"] = kit.pn
        params["sign_data"] = signData
        params["sign_cert"] = kit.signCert
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        CertHttpOps.request(url, params) { code, msg, _ ->
            val result = make(code, msg)
            result.resultData = signData
            callback(result)
        }
    }

    /** The data's bytes: base64 decoded when dataFormat is "base64", else its UTF-8 text. */
    fun dataBytes(data: String, dataFormat: String): ByteArray =
        if (dataFormat == "base64") Base64.decode(data, Base64.NO_WRAP) else data.toByteArray(Charsets.UTF_8)

    /** SHA256withECDSA over bytes with the kit's signing key, base64. */
    fun sign(kit: StsKit, bytes: ByteArray): String {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(kit.signKey)
        signature.update(bytes)
        return base64(signature.sign())
    }

    fun base64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun privateKey(algorithm: String, encoded: String): PrivateKey =
        KeyFactory.getInstance(algorithm).generatePrivate(PKCS8EncodedKeySpec(Base64.decode(encoded, Base64.NO_WRAP)))
}
