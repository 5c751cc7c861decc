/*
 * Every field defaults to an empty string, zero or false, so the record can be built with no
 * arguments; only isUploading can change after construction.
 */
package com.dalmeren.hm.model

data class TaskConversationFiley(
    val dateOfFile: String = "",
    val description: String = "",
    val fileType: String = "",
    val fileName: String = "",
    val fileSource: String = "",
    val fileSourceId: Int = 0,
    val fileStatus: String = "",
    val taskId: Int = 0,
    val id: String = "",
    val userId: Int = 0,
    var isUploading: Boolean = false
)
