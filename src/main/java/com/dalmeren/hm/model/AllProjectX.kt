/*
 * Immutable record of one project job card, with machine, customer and job details held as
 * strings.
 */
package com.dalmeren.hm.model

/**
 * notificationVisible is the only mutable field and defaults to false, so it can be toggled after
 * construction, which also changes equality and hashCode.
 */
data class AllProjectX(
    val serviceRequestDate: String,
    val machineMake: String,
    val mcSrNo: String,
    val customerName: String,
    val id: String,
    val jobCardType: String,
    val jobDescription: String,
    val jobType: String,
    val openDate: String,
    val projectName: String,
    val userName: String,
    val userType: String,
    val mcModel: String,
    var notificationVisible: Boolean = false,
    val isChecklist: String
)
