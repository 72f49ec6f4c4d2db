/*
 * createSignImg first renders the image. It then builds the request map from cached credentials
 * and device data and hands it to CertHttpOps.postSignImage, whose answer reaches the callback on
 * the main thread. data_id is read from StsCacheUtil's stored use id, so before any certificate is
 * saved it goes out empty.
 */
package com.ixnetia.sts.dispatch

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.ixnetia.sts.cert.CertFlowCore
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.net.CertHttpOps
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import java.io.ByteArrayOutputStream

object SignImageDispatcher {
    val instance = this

    /** Draws the signature image from the setting (its text on white, as PNG) and stores it with the service. */
    fun createSignImg(activity: Activity, setting: StsSignImgSetting, callback: (CommonResult) -> Unit) {
        val bitmap = Bitmap.createBitmap(setting.width, setting.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = setting.textColor
        // The text is half the image height tall, e.g. 80 px on the default 160 px image.
        paint.textSize = setting.height * 0.5f
        paint.textAlign = Paint.Align.CENTER
        // With Align.CENTER, x is the horizontal centre; y is the baseline at 65% of the height,
        // e.g. 104 px of 160.
        canvas.drawText(setting.text, setting.width / 2f, setting.height * 0.65f, paint)
        val png = ByteArrayOutputStream()
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)

        val params = HashMap<String, String>()
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["type"] = "2"
        params["data_id"] = StsCacheUtil.getUseId(activity)
        params["data_base64"] = CertFlowCore.base64(png.toByteArray())
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        params["nonce"] = StsBaseUtil.getRandomNumber()
        // Milliseconds since the epoch, sent as text.
        params["time"] = System.currentTimeMillis().toString()
        CertHttpOps.postSignImage(activity, params, callback)
    }
}
