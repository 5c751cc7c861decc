/*
 * Names a checklist and holds its Label list, a string master id and a service type.
 */
package com.dalmeren.hm.model

data class ServiceCheck(val checkListName:String,
                        val label:List<Label>,
                        val masterId:String,
                        val serviceType:Int)
