/*
 * Pairs a file extension with file content, both held as plain strings.
 */
package com.dalmeren.hm.model

data class ImageData(
    val taskFileExt: String,
    val fileContent: String
)
