/*
 * Call response carrying a date-time string plus a numeric result code and text.
 */
package com.dalmeren.hm.model

data class AudioVideoCallRespone(
    val DateAndTime: String,
    val result_code: Int,
    val result_text: String
)
