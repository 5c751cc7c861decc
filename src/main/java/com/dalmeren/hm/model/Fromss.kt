/*
 * Single-field data class whose generated equals, hashCode and copy use only id.
 */
package com.dalmeren.hm.model

data class Fromss(
    val id: Int
)
