/*
 * Client signature file content paired with its file extension.
 */
package com.dalmeren.hm.model

data class ClientSignatures(
    val fileContent: String,
    val taskFileExt: String
)
