/*
 * Holds a single integer id; copy and equality work on it alone.
 */
package com.dalmeren.hm.model

data class Tos(
    val id: Int
)
