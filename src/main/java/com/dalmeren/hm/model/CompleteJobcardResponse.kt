/*
 * Response to completing a job card, holding the result text and numeric result code.
 */
package com.dalmeren.hm.model

data class CompleteJobcardResponse(
    val result_text: String,
    val result_code: Int,
)
