/*
 * String ArrayAdapter that remembers one selected position and highlights that row in yellow in
 * the drop-down list. setSelectedPosition stores the position and forces every row to redraw.
 */
package com.dalmeren.hm.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import com.dalmeren.hm.R

class CustomSpinnerAdapter(context: Context, private val items: List<String>) :
    ArrayAdapter<String>(context, R.layout.custom_spinner_item, items) {

    /**
     * -1 means nothing is selected, so no drop-down row matches and all use the primary colour.
     */
    private var selectedPosition = -1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        if (position == selectedPosition) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.primary))
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.primary))
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        if (position == selectedPosition) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.yellow))
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.primary))
        }
        return view
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // notifyDataSetChanged makes the spinner call getView and getDropDownView again, so the
        // yellow highlight moves to the new row.
        notifyDataSetChanged()
    }
}
