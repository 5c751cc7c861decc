/*
 * Groups a result code and text with a TaskDTO; only lastStatus can be reassigned.
 */
package com.dalmeren.hm.model

data class ResponseData(
        val result_code: Int,
        val result_text: String,
        val taskDTO: TaskDTO,
        var lastStatus: String
)
