/*
 * Shows a two-button dialog that reports the user's choice back to its host activity as a fixed
 * string. onAttach requires the host context to implement OptionSelectedListener and keeps it;
 * onDetach clears it. Each button passes its constant to the listener and then closes the dialog.
 */
package com.dalmeren.hm.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.dalmeren.hm.R

// File: ChooseOptionDialogFragment.kt
class ChooseOptionDialogFragment: DialogFragment() {

    interface OptionSelectedListener {
        fun onOptionSelected(option: String)
    }

    /**
     * Set only in onAttach and cleared in onDetach, so a click that arrives without a host is
     * silently ignored.
     */
    private var listener: OptionSelectedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // If the fragment has no activity yet, the dialog cannot be built and an
        // IllegalStateException is thrown instead.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.dialog_choose_option, null)

            val btnSketch = view.findViewById<Button>(R.id.btnSketch)
            val btnGallery = view.findViewById<Button>(R.id.btnGallery)

            // Set click listeners
            btnSketch.setOnClickListener {
                listener?.onOptionSelected(OPTION_SKETCH)
                dismiss()
            }
            btnGallery.setOnClickListener {
                listener?.onOptionSelected(OPTION_GALLERY)
                dismiss()
            }
            builder.setView(view)

            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    companion object {
        const val OPTION_SKETCH = "Sketch"
        const val OPTION_GALLERY = "Gallery"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails here, and the error message names
            // the offending context.
            listener = context as OptionSelectedListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OptionSelectedListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
}
