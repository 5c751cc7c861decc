/*
 * Groups a user's id, names, mobile number and profile image content plus extension.
 */
package com.dalmeren.hm.model

data class UserUpdateData(
    val id: String ,
    val firstName: String ,
    val lastName: String ,
    val mobileNo: String,
    val profileImageContent: String,
    val profileImageExt: String
)
