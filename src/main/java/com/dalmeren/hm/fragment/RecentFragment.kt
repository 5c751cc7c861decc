/*
 * Switches between a call list and a chat list using two tab-like layouts. Tapping either one
 * colours it primary, greys the other and shows only its RecyclerView, hiding the other list.
 */
package com.dalmeren.hm.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.dalmeren.hm.R

class RecentFragment : Fragment() {
    lateinit var call: LinearLayout
    lateinit var chat: LinearLayout
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_recent, container, false)
        call=view.findViewById(R.id.call_view)
        chat=view.findViewById(R.id.chat_view)
        // The two lists are looked up only so the click handlers can switch their visibility.
        val chatRecyclerView=view.findViewById<RecyclerView>(R.id.chatRecyclerView)
        val callRecyclerView=view.findViewById<RecyclerView>(R.id.callRecyclerView)


        // At start only the call tab's background is set. Neither list's visibility is set in code
        // until a tab is tapped.
        call.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.primary))

        // The captured list views let each handler change both lists without looking them up
        // again.
        call.setOnClickListener {
            call.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.primary))
            chat.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.grey_dark))
            callRecyclerView.visibility=View.VISIBLE
            chatRecyclerView.visibility=View.GONE
        }

        // Mirrors the call handler with the roles swapped, so exactly one tab is primary after any
        // tap.
        chat.setOnClickListener{
            chat.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.primary))
            call.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.grey_dark))
            callRecyclerView.visibility=View.GONE
            chatRecyclerView.visibility=View.VISIBLE
        }
        return view
    }
}
