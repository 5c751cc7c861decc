/*
 * Lists groups by name in a RecyclerView. Tapping a row opens CustomDialogFragment in "Group" mode
 * with the group's name. Tapping the row's members_list icon only calls the listener's
 * onButtonClick, which carries no group or position.
 */
package com.dalmeren.hm.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dalmeren.hm.R
import com.dalmeren.hm.fragment.CustomDialogFragment
import com.dalmeren.hm.model.GroupListDataItem

class GroupListAdapter(private val context: Context, private val groupList: List<GroupListDataItem>, private val onButtonClickListener: OnButtonClickListener) :
    RecyclerView.Adapter<GroupListAdapter.ViewHolder>() {
    interface OnButtonClickListener {
        fun onButtonClick()
    }
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            // Set once per holder when it is created; the callback has no argument, so the
            // receiver cannot tell which group's icon was pressed.
            itemView.findViewById<ImageView>(R.id.members_list).setOnClickListener {
                onButtonClickListener.onButtonClick()

            }
            itemView.setOnClickListener(this)
        }
        fun bind(data:GroupListDataItem){
            itemView.findViewById<TextView>(R.id.group_name).text = data.groupName
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // Skips the tap when the holder has no current adapter position, such as while its row
            // is being removed.
            if (position != RecyclerView.NO_POSITION) {
                val selectedItem = groupList[position]
                val customDialogFragment = CustomDialogFragment()
                val args = Bundle()
                args.putString("value", "Group")
                args.putString("userName", selectedItem.groupName)
                customDialogFragment.arguments = args
                // The cast requires context to be an AppCompatActivity; the dialog receives only
                // the group name, with no id.
                customDialogFragment.show((context as AppCompatActivity).supportFragmentManager, "CustomDialogFragment")
            }
        }

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.group_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = groupList[position]
        holder.bind(data)
    }

    override fun getItemCount(): Int {
        return groupList.size
    }



}
