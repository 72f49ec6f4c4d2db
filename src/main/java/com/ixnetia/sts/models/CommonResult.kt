package com.ixnetia.sts.models

/**
 * The answer of a certificate flow: its code, its message and, where the flow returns data (a
 * signature, decrypted or encrypted data, a token, stored use data), that data.
 */
open class CommonResult(var resultCode: Int, var resultMsg: String, var resultData: String = "")
