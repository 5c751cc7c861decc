/*
 * Holds the same file fields as TaskConversationFile, plus a required fileName, with no defaults.
 */
package com.dalmeren.hm.model

data class TaskConversationFiles(
    val description: String,
    val fileContent: String,
    val fileType: String,
    val taskFileExt: String,
    val fileName:String
)
