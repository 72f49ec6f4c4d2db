package com.ixnetia.sts.models

import android.graphics.Color

/** How the signature image is drawn: the text (the signer's name), its size in pixels and colour. */
class StsSignImgSetting(
    var text: String = "",
    var width: Int = 400,
    var height: Int = 160,
    var textColor: Int = Color.BLACK
)
