/*
 * Holds one integer id; instances with equal ids compare equal.
 */
package com.dalmeren.hm.model

data class Froms(
    val id: Int
)
