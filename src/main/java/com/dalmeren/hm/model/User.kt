package com.dalmeren.hm.model

/**
 * A user given a task; ids travel as strings, for example User("12").
 */
data class User(
    val id: String
)
