/*
 * Bundles the values of one task status request; every constructor parameter is non-null.
 */
package com.dalmeren.hm.model

data class TaskStatusRequest(val from: Froms,val project: Project,val task: Tasks,val status:Int,val travelEndTime:String,val remarks:String,val endDateLatitude:String,val endDateLongitude:String,val currentAddress:String)
