/*
 * Inflates a dialog that shows a user's name with cancel and chat actions. The name and id come
 * from the fragment's arguments. Cancel closes the dialog, and tapping the chat row opens
 * ChatActivity with that name and id.
 */
package com.dalmeren.hm.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.dalmeren.hm.R
import com.dalmeren.hm.activity.ChatActivity

class CustomDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_custom_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set your custom UI components here
        val userName = arguments?.getString("userName")
        // getInt gives 0 when the Bundle lacks the key, so userId is null only when no arguments
        // Bundle exists.
        val userId = arguments?.getInt("userId")
        val value = arguments?.getString("value")
        val userNameLabel: TextView = view.findViewById(R.id.userNameLabel)
        val userImage: ImageView = view.findViewById(R.id.userImage)
        val cancel: ImageView = view.findViewById(R.id.cancelImageView)
        val existingTask: LinearLayout = view.findViewById(R.id.existingTask)
        val newTask: LinearLayout = view.findViewById(R.id.newTask)
        val chatLayout: LinearLayout = view.findViewById(R.id.chatLayout)
        val videoLayout: LinearLayout = view.findViewById(R.id.videoLayout)
        val callLayout: LinearLayout = view.findViewById(R.id.callLayout)

        // With no userName argument, calling toString on the null value makes the label show the
        // text "null".
        userNameLabel.text = userName.toString()
        cancel.setOnClickListener {
            dismiss()
        }
        chatLayout.setOnClickListener {
            // The name is read back from the label, so ChatActivity receives exactly the text
            // shown, including "null" when no name was passed.
            val user = userNameLabel.text.toString()
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("userName", user)
            intent.putExtra("userId", userId)
            // The chat activity starts on top, and nothing here dismisses the dialog.
            startActivity(intent)
        }
    }
}
