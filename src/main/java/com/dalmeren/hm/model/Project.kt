package com.dalmeren.hm.model

/**
 * The job card (project) a task status request belongs to.
 */
data class Project(
    val id: Int
)
