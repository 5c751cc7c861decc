/*
 * Holds a label's id, issue type, item and job description; only status and nullable remarks can
 * be reassigned.
 */
package com.dalmeren.hm.model

data class Label(val id:String,
                 val issueType:String,
                 val item:String,
                 val jobDescription:String,
                 var status:String,
                 var remarks:String?)
