/*
 * Pairs a file's content, held as a single string, with its extension string.
 */
package com.dalmeren.hm.model

data class AdviceImage(
    val fileContent: String,
    val taskFileExt: String
)
