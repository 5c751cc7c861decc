/*
 * Immutable wrapper around one integer id; equality compares only that id.
 */
package com.dalmeren.hm.model

data class FromCheckList(
    val id: Int
)
