/*
 * Shows users in a RecyclerView and collapses any row whose id equals userId to zero size. The
 * from string picks the behaviour. In "contact" mode a tap opens CustomDialogFragment with that
 * user's name and id, and in any other mode a tap passes the user's id to the listener. In
 * "assign" mode long presses toggle rows in selectedItems. bind reads that set to grey the row and
 * show the tick, and getSelectedUserIds and getSelectedUserNames map it back to users.
 */
package com.dalmeren.hm.adapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.fragment.CustomDialogFragment
import com.dalmeren.hm.model.UserListDataItem
import com.bumptech.glide.Glide

class ContactListAdapter(val from:String,val userId: Int, private val context: Context,private val userList: List<UserListDataItem>,private val listener: OnItemSelectedListener) :
    RecyclerView.Adapter<ContactListAdapter.ViewHolder>() {
    /**
     * Stores adapter positions, not ids, so it only matches the right users while userList keeps
     * the same order.
     */
    private val selectedItems = mutableSetOf<Int>()
    /**
     * Cycled by position: with seven colours, position 9 uses index 9 % 7 = 2.
     */
    private val colors: Array<Int> = arrayOf(Color.parseColor("#F93106"), Color.parseColor("#BEE813"), Color.parseColor("#2D13E8"), Color.parseColor("#CE13E8"), Color.parseColor("#0B0B0B"), Color.parseColor("#8A626A"), Color.parseColor("#18EDE3")
    )

    interface OnItemSelectedListener {
        fun onItemSelected(userId: Int)
    }
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
        View.OnLongClickListener {
        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        fun bind(data:UserListDataItem,isSelected: Boolean){
            val firstLetter = data.firstName.substring(0, 1).uppercase()
            // Built from RetrofitClient.filesUrl, a fixed uploads path and profileImage; Glide
            // shows man_user while loading and if loading fails.
            val imageUrl = "${RetrofitClient.filesUrl}uploads/highmessaging/user/${data.profileImage}"
            if(data.id==userId) {
            }
            Glide.with(itemView.context)
                .load(imageUrl)
                .placeholder(R.drawable.man_user)
                .error(R.drawable.man_user)
                .into(itemView.findViewById<ImageView>(R.id.user_Image))
            itemView.findViewById<TextView>(R.id.user_first_name).text=data.firstName
            itemView.findViewById<TextView>(R.id.user_type).text=data.userType
            itemView.findViewById<TextView>(R.id.organization).text=data.organization
            itemView.findViewById<CardView>(R.id.card_color_contact).setCardBackgroundColor(colors[adapterPosition % colors.size])
            // from is fixed for the adapter, so in "assign" mode every row hides the info icon.
            if(from=="assign"){
                itemView.findViewById<ImageView>(R.id.user_info).visibility= View.GONE
            }
            // Background and tick are set in both states so a recycled holder does not carry over
            // another row's selection look.
            itemView.setBackgroundColor(if (isSelected) Color.LTGRAY else Color.WHITE)
            val tickImageView = itemView.findViewById<ImageView>(R.id.tick_green)
            tickImageView.visibility = if (isSelected) View.VISIBLE else View.GONE

        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION while the row is being removed or awaiting layout;
            // then only a toast is shown.
            if (position != RecyclerView.NO_POSITION) {
                if(from=="contact") {
                    val selectedItem = userList[position]
                    val customDialogFragment = CustomDialogFragment()
                    val args = Bundle()
                    args.putString("value", "Contact")
                    args.putString("userName", selectedItem.firstName)
                    args.putInt("userId", selectedItem.id)
                    customDialogFragment.arguments = args
                    // The cast requires context to be an AppCompatActivity, whose fragment manager
                    // hosts the dialog.
                    customDialogFragment.show(
                        (context as AppCompatActivity).supportFragmentManager,
                        "CustomDialogFragment"
                    )
                }else{
                    listener.onItemSelected(userList[position].id)

                }
            } else {
                Toast.makeText(context, "No item selected", Toast.LENGTH_SHORT).show()
            }
        }

        override fun onLongClick(v: View): Boolean {
            val position = adapterPosition
            // Returning false outside "assign" mode leaves the long press unhandled.
            if (position != RecyclerView.NO_POSITION && from=="assign") {
                if (selectedItems.contains(position)) {
                    selectedItems.remove(position)
                } else {
                    selectedItems.add(position)
                }
                // Rebinding the row reruns bind with the new isSelected value.
                notifyItemChanged(position)
                return true
            }
            return false
        }

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.contact_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = userList[position]
        // The row stays in the list but hidden at 0x0, so positions still line up with userList
        // indexes.
        if(data.id==userId){
            holder.itemView.visibility=View.GONE
            holder.itemView.layoutParams=RecyclerView.LayoutParams(0,0)
        }else {
            // A recycled holder may have been the collapsed row, so it is shown again at its normal size.
            holder.itemView.visibility=View.VISIBLE
            holder.itemView.layoutParams=RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val isSelected = selectedItems.contains(position)
            holder.bind(data, isSelected)
        }
    }

    fun getSelectedUserIds(): List<Int> {
        // mutableSetOf keeps insertion order, so ids come back in the order rows were selected.
        return selectedItems.map { userList[it].id }
    }
    fun getSelectedUserNames(): List<String> {
        // Each name is firstName and lastName joined by one space, in the same order as
        // getSelectedUserIds.
        return selectedItems.map { userList[it].firstName+" "+ userList[it].lastName }
    }

}
