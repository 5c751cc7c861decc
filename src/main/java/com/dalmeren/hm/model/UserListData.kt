/*
 * An item list whose remove(index) deletes by position through removeAt.
 */
package com.dalmeren.hm.model

class UserListData : ArrayList<UserListDataItem>(){
    @JvmName("removeByPosition")
    fun remove(index: Int): UserListDataItem {
        return removeAt(index)
    }

}
