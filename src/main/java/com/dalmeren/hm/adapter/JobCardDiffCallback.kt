package com.dalmeren.hm.adapter

import androidx.recyclerview.widget.DiffUtil
import com.dalmeren.hm.model.AllProjectX

/**
 * Rows are the same job card when their ids match; their contents match when all fields do.
 */
class JobCardDiffCallback(
    private val oldList: List<AllProjectX>,
    private val newList: List<AllProjectX>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]
}
