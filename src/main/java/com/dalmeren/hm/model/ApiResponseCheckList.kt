/*
 * Holds an integer result code with its text from a checklist response.
 */
package com.dalmeren.hm.model

data class ApiResponseCheckList(
    val result_text: String,
    val result_code: Int
)
