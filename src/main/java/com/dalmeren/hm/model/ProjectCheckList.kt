/*
 * Carries a single integer id, which alone decides equality and hashing.
 */
package com.dalmeren.hm.model

data class ProjectCheckList(
    val id: Int
)
