/*
 * Immutable file record whose four string fields are all required, with no defaults.
 */
package com.dalmeren.hm.model

data class TaskConversationFile(
    val fileType: String,
    val fileContent: String,
    val taskFileExt: String,
    val description: String
)
