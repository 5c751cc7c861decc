/*
 * Mutable list of checklist items with an index-based remove that delegates to removeAt.
 */
package com.dalmeren.hm.model

class Checklist : ArrayList<ChecklistItem>(){
    /**
     * The separate JVM name keeps this from clashing with the inherited remove(int) signature.
     */
    @JvmName("removeByPosition")
    fun remove(index: Int): ChecklistItem {
        return removeAt(index)
    }
}
