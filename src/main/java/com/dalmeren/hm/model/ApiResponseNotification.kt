/*
 * Has the same two fields as ApiResponseCheckList: an integer result code and its text.
 */
package com.dalmeren.hm.model

data class ApiResponseNotification(
    val result_text: String,
    val result_code: Int
)
