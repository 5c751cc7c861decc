/*
 * Names a mutable ArrayList of GroupListDataItem elements as its own type.
 */
package com.dalmeren.hm.model

class GroupListData : ArrayList<GroupListDataItem>()
