/*
 * One job card's service checks for a project, with a result code and text.
 */
package com.dalmeren.hm.model

data class ChecklistItem(
    val jobCardNumber: String,
    val projectId: Int,
    val result_code: Int,
    val result_text: String,
    val serviceCheckList: List<ServiceCheck>
)
