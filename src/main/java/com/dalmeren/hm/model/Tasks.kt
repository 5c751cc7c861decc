/*
 * Wraps a single integer id; data-class equality compares only that id.
 */
package com.dalmeren.hm.model

data class Tasks(
    val id: Int
)
