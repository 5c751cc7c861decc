/*
 * Adapter with one row per group, each filled with one member_name view for every entry in that
 * group's listMember.
 */
package com.dalmeren.hm.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalmeren.hm.R
import com.dalmeren.hm.model.GroupListDataItem

class GroupMemberListAdapter(private val context: Context, private val memberList: List<GroupListDataItem>) :
    RecyclerView.Adapter<GroupMemberListAdapter.ViewHolder>() {
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder, so the group_member_list layout must contain
         * members_container; the same layout is also inflated for each member entry.
         */
        val membersContainer: LinearLayout = itemView.findViewById(R.id.members_container)
        fun bind(data: GroupListDataItem) {
            val members = data.listMember
            // Needed because holders are recycled: without clearing, a reused row would show the
            // previous group's members plus the new ones.
            membersContainer.removeAllViews() // Clear any existing views
            for (member in members) {
                // With attachToRoot false, inflate returns the new member view itself, which
                // addView then attaches.
                val memberView = LayoutInflater.from(itemView.context).inflate(R.layout.group_member_list, membersContainer, false)
                val memberNameTextView = memberView.findViewById<TextView>(R.id.member_name)
                memberNameTextView.text = member.firstName
                membersContainer.addView(memberView)
            }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.group_member_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return memberList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = memberList[position]
        holder.bind(data)
    }
}
