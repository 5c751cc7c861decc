/*
 * Holds only an integer id; two instances with equal ids compare equal.
 */
package com.dalmeren.hm.model

data class To(
    val id: Int
)
