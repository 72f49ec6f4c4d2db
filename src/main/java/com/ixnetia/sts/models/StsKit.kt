package com.ixnetia.sts.models

import java.security.PrivateKey

/** The device's keys readied for the operation pn. */
class StsKit(val pn: String, val signKey: PrivateKey, val encKey: PrivateKey, val signCert: String)
