package com.ixnetia.sts.models

/** The answer of CertFlowCore.preprocess: code 1 with the kit, or why the keys can't be used. */
class PreprocessResult(code: Int, msg: String, val kit: StsKit? = null) : CommonResult(code, msg)
