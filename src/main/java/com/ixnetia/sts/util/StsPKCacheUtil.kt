package com.ixnetia.sts.util

import android.app.Activity
import android.app.AlertDialog
import com.ixnetia.sts.models.StsKit

/**
 * Asks the user how long the private key may stay cached with the service.
 */
object StsPKCacheUtil {
    private val choices = arrayOf("5分钟", "30分钟", "1小时")
    private val seconds = arrayOf("300", "1800", "3600")

    /**
     * Answers the chosen time in seconds, or "-1" when the user cancels, with whether the cache is
     * bound to the kit's operation (a kit readied for a pn).
     */
    fun init(activity: Activity, kit: StsKit?, callback: (String, Boolean) -> Unit) {
        val forOperation = kit != null && kit.pn.isNotEmpty()
        AlertDialog.Builder(activity)
            .setTitle("私钥缓存时间")
            .setItems(choices) { _, which -> callback(seconds[which], forOperation) }
            .setNegativeButton("取消") { _, _ -> callback("-1", forOperation) }
            .setOnCancelListener { callback("-1", forOperation) }
            .show()
    }
}
