/*
 * Bundles a user id and that user's jobs with a result code and text.
 */
package com.dalmeren.hm.model

data class JobResponseCheckPunch(
    val result_text: String,
    val jobs: List<Job>,
    val result_code: Int,
    val userId: Int
)
