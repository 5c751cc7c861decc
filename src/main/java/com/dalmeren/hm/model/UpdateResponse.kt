/*
 * Carries a user's profile fields together with a numeric result code and result text.
 */
package com.dalmeren.hm.model

data class UpdateResponse(
    val email: String,
    val firstName: String,
    val gender: String,
    val id: Int,
    val lastName: String,
    val mobileNo: String,
    val profileImage: String,
    val result_code: Int,
    val result_text: String
)
