/*
 * Holds one group record: its name, description, numeric id and member list are typed, while every
 * other field is left as Any.
 */
package com.dalmeren.hm.model

data class GroupListDataItem(
    val createdBy: Any,
    val createdDate: Any,
    val deleteGroup: Any,
    val departmentId: Any,
    val departmentref: Any,
    val description: String,
    val groupLogo: Any,
    val groupName: String,
    val groupOwner: Any,
    val id: Int,
    val listMember: List<Member>,
    val logo: Any,
    val organisation: Any,
    val organisations: Any,
    val updatedBy: Any,
    val updatedDate: Any
)
