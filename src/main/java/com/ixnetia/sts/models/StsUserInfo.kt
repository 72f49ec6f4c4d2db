/*
 * User details that UserCertOps sends as an application's user fields.
 */
package com.ixnetia.sts.models

class StsUserInfo(
    var userName: String = "",
    var phoneNum: String = "",
    var userCity: String = "",
    var userEmail: String = ""
)
