/*
 * Adapter whose items are a title paired with a drawable resource id. It draws each item into
 * custom_dropdown_item, both for the closed spinner view and for each row of the open drop-down
 * list.
 */
package com.dalmeren.hm.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.dalmeren.hm.R

class CustomDropdownAdapter(private val context: Context, private val items: List<Pair<String, Int>>) :
    ArrayAdapter<Pair<String, Int>>(context, R.layout.custom_dropdown_item, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createViewFromResource(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createViewFromResource(position, convertView, parent)
    }

    private fun createViewFromResource(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is reused when given, which works because both view kinds share the same
        // layout.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.custom_dropdown_item, parent, false)

        // The pair's second value goes to setImageResource, so it must be a drawable resource id.
        val (title, icon) = items[position]
        val iconImageView = view.findViewById<ImageView>(R.id.iconImageView)
        val titleTextView = view.findViewById<TextView>(R.id.titleTextView)

        iconImageView.setImageResource(icon)
        titleTextView.text = title

        return view
    }
}
