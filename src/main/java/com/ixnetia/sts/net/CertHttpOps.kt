/*
 * Every endpoint helper goes through post, which builds the URL from the cached base URL, sends
 * the map through request and turns the code and message into the helper's result type. request
 * makes the OkHttp call and hands every outcome to the main looper.
 */
package com.ixnetia.sts.net

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.util.StsCacheUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * The certificate service's calls. Each posts its parameter map as JSON to the service, which
 * answers {"code":…,"msg":…,"data":{…}}; the callback gets that code and message (and data's
 * "value" as resultData) on the main thread. A network failure or an unreadable answer gives
 * NETWORK_ERROR with its reason.
 */
object CertHttpOps {
    val instance = this
    /**
     * Given for transport failures, invalid URLs, bodies that aren't JSON, and JSON lacking an
     * integer code.
     */
    const val NETWORK_ERROR = 10500

    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())

    /**
     * An unset base URL yields the relative "/sts/" + op, e.g. "/sts/sign", which the request
     * builder rejects as invalid, so the caller gets NETWORK_ERROR.
     */
    fun url(activity: Activity, op: String) = StsCacheUtil.getBaseUrl(activity) + "/sts/" + op

    fun request(url: String, params: Map<String, String>, answer: (Int, String, JSONObject) -> Unit) {
        val body = JSONObject(params as Map<*, *>).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        // url throws IllegalArgumentException for an invalid URL; that failure is still posted to
        // the main thread like every other answer, and return skips the call.
        val request = try {
            Request.Builder().url(url).post(body).build()
        } catch (e: IllegalArgumentException) {
            main.post { answer(NETWORK_ERROR, "网络异常: " + e.message, JSONObject()) }
            return
        }
        // enqueue runs the call on OkHttp's threads, so both callbacks below post to the main
        // looper.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { answer(NETWORK_ERROR, "网络异常: " + e.message, JSONObject()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The status is used only in the error message; a 4xx or 5xx reply with a JSON
                // body is read like a 200.
                val code = response.code
                val json = try {
                    // use closes the response; a missing body becomes empty text, which JSONObject
                    // rejects, so it lands in the null branch.
                    JSONObject(response.use { it.body?.string() ?: "" })
                } catch (e: JSONException) {
                    null
                }
                main.post {
                    if (json == null) {
                        answer(NETWORK_ERROR, "服务异常: HTTP $code", JSONObject())
                    } else {
                        // A missing msg reads as empty text and missing data as an empty object,
                        // so handlers need no null checks.
                        answer(json.optInt("code", NETWORK_ERROR), json.optString("msg"), json.optJSONObject("data") ?: JSONObject())
                    }
                }
            }
        })
    }

    /**
     * make builds the typed result. onSuccess runs only on code 1 and before the callback, so its
     * side effect is done by the time the caller hears of success.
     */
    private fun <R : CommonResult> post(
        activity: Activity, op: String, params: Map<String, String>,
        make: (Int, String) -> R, callback: (R) -> Unit, onSuccess: () -> Unit = {}
    ) {
        request(url(activity, op), params) { code, msg, data ->
            val result = make(code, msg)
            // Empty text when data has no value, e.g. a {} data object leaves resultData empty.
            result.resultData = data.optString("value")
            if (code == 1) {
                onSuccess()
            }
            callback(result)
        }
    }

    /**
     * postCompanyInfo and submitInfo both post to submit_info, differing only in the callback's
     * declared type.
     */
    fun postCompanyInfo(activity: Activity, params: HashMap<String, String>, callback: (CommonResult) -> Unit) =
        post(activity, "submit_info", params, { c, m -> CommonResult(c, m) }, callback)

    fun postSignImage(activity: Activity, params: HashMap<String, String>, callback: (CommonResult) -> Unit) =
        post(activity, "use_data", params, { c, m -> CommonResult(c, m) }, callback)

    fun postEncryptData(activity: Activity, params: HashMap<String, String>, callback: (CertEncryptResult) -> Unit) =
        post(activity, "encrypt", params, { c, m -> CertEncryptResult(c, m) }, callback)

    /**
     * postPKCacheInit and cachePrivateKey both post to pk_cache and build a PKCacheResult.
     */
    fun postPKCacheInit(activity: Activity, params: HashMap<String, String>, callback: (PKCacheResult) -> Unit) =
        post(activity, "pk_cache", params, { c, m -> PKCacheResult(c, m) }, callback)

    fun queryUseData(activity: Activity, params: HashMap<String, String>, callback: (Any) -> Unit) =
        post(activity, "query_use_data", params, { c, m -> CommonResult(c, m) }, callback)

    fun verifySign(activity: Activity, params: HashMap<String, String>, callback: (Any) -> Unit) =
        post(activity, "verify_sign", params, { c, m -> CommonResult(c, m) }, callback)

    fun cachePrivateKey(activity: Activity, params: HashMap<String, String>, callback: (Any) -> Unit) =
        post(activity, "pk_cache", params, { c, m -> PKCacheResult(c, m) }, callback)

    fun submitInfo(activity: Activity, params: HashMap<String, String>, callback: (Any) -> Unit) =
        post(activity, "submit_info", params, { c, m -> CommonResult(c, m) }, callback)

    /** A revoked certificate is no longer usable, so the device forgets it. */
    fun updateCertStatus(activity: Activity, type: String, params: HashMap<String, String>, callback: (Any) -> Unit) =
        post(activity, "update_status", params, { c, m -> CommonResult(c, m) }, callback) {
            // Clearing happens only for a revoke that the service answered with code 1.
            if (type == "revoke") {
                StsCacheUtil.clearCache(activity)
            }
        }

    fun syncKeys(activity: Activity, params: HashMap<String, String>, callback: (Any) -> Unit) =
        post(activity, "sync_keys", params, { c, m -> CommonResult(c, m) }, callback)
}
