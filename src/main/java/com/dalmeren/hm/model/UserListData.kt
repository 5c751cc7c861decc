package com.dalmeren.hm.model

class UserListData : ArrayList<UserListDataItem>(){
    /**
     * Returns the removed item; an index outside 0 until size throws IndexOutOfBoundsException.
     */
    fun remove_2(index: Int): UserListDataItem {
        return removeAt(index)
    }

}
