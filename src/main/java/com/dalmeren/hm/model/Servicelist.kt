/*
 * Holds a checklist detail id with job status and quantity, both kept as strings.
 */
package com.dalmeren.hm.model

data class Servicelist(
        val checkListDetailId: Int,
        val jobstatus: String,
        val quantity: String
)
