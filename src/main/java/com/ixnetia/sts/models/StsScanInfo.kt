package com.ixnetia.sts.models

/** A scanned QR code: the service URL to answer and the operation it stands for. */
class StsScanInfo(var url: String, var pn: String)
