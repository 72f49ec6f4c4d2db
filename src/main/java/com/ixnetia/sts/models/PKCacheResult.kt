/*
 * Outcome of the pk_cache endpoint, from postPKCacheInit or cachePrivateKey.
 */
package com.ixnetia.sts.models

class PKCacheResult(code: Int, msg: String) : CommonResult(code, msg)
