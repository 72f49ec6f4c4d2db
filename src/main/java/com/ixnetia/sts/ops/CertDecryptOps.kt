package com.ixnetia.sts.ops

import android.app.Activity
import android.util.Base64
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.PreprocessResult
import java.security.GeneralSecurityException
import javax.crypto.Cipher

object CertDecryptOps {
    const val DECRYPT_FAILED = 10521

    /**
     * Decrypts decData (base64 RSA cipher text for the encryption certificate) with the readied
     * key; the plain data comes back base64 when dataFormat is "base64", else as UTF-8 text.
     */
    fun decryptCert(
        activity: Activity, decData: String, dataFormat: String, dataType: String,
        callback: (CertDecryptResult) -> Unit, preprocessedResult: PreprocessResult
    ) {
        val result = try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, preprocessedResult.kit!!.encKey)
            val plain = cipher.doFinal(Base64.decode(decData, Base64.NO_WRAP))
            CertDecryptResult(1, "解密成功").apply {
                resultData = if (dataFormat == "base64") CertFlowCore.base64(plain) else String(plain, Charsets.UTF_8)
            }
        } catch (e: GeneralSecurityException) {
            CertDecryptResult(DECRYPT_FAILED, "解密失败")
        } catch (e: IllegalArgumentException) {
            CertDecryptResult(DECRYPT_FAILED, "解密失败")
        }
        callback(result)
    }
}
