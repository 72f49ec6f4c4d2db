/*
 * Holds the user name that VhCertOps sends as user_name.
 */
package com.ixnetia.sts.models

class StsVHInfo(var userName: String = "")
