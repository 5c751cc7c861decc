/*
 * Pairs file content with its file extension, both held as strings.
 */
package com.dalmeren.hm.model

data class TechnicianSignatures(
    val fileContent: String,
    val taskFileExt: String
)
