package com.dalmeren.hm.model

/**
 * The user a location report comes from.
 */
data class From(
    val id: Int
)
