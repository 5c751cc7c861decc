/*
 * Pairs a project list with a result code and text; only listAllProject is var.
 */
package com.dalmeren.hm.model

data class JobCardDataItem(
    var listAllProject: List<AllProjectX>,
    val result_code: Int,
    val result_text: String
)
