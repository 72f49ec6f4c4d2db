/*
 * Company name and phone that CompanyCertOps sends in an application.
 */
package com.ixnetia.sts.models

class StsCompanyInfo(var companyName: String = "", var phoneNum: String = "")
