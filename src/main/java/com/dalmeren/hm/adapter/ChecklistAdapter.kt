/*
 * Binds each Label to a row of three text views, a status spinner and a remarks field. The spinner
 * listener and the text watcher write straight back into the Label object, so the labels list is
 * the form's state. A recycled holder is rebound by replacing both listeners, so edits always land
 * on the label now shown. updateLabels swaps the list and rebinds every row.
 */
package com.dalmeren.hm.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalmeren.hm.R
import com.dalmeren.hm.model.Label

/**
 * One row per check label. The job status picked and the remarks typed in a row are written into
 * its Label, which is what CheckListActivity submits.
 */
class ChecklistAdapter(var labels: List<Label>) : RecyclerView.Adapter<ChecklistAdapter.LabelViewHolder>() {

    /**
     * Index 0 is the placeholder. Spinner positions index this list, so the order must match the
     * picker.
     */
    private val statuses = listOf("Please Select", "OK", "Not OK", "Replaced")

    class LabelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item: TextView = view.findViewById(R.id.item)
        val jobDescription: TextView = view.findViewById(R.id.job_description)
        val issueType: TextView = view.findViewById(R.id.issue_type)
        val jobStatus: Spinner = view.findViewById(R.id.job_status)
        val remarks: EditText = view.findViewById(R.id.remarks)
        // The watcher now on remarks, kept so the next bind can remove it.
        var remarksWatcher: TextWatcher? = null
    }

    /**
     * notifyDataSetChanged rebinds every row, so edits made in the old labels stay in those
     * objects only.
     */
    fun updateLabels(newLabels: List<Label>) {
        labels = newLabels
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.checklist_item, parent, false)
        return LabelViewHolder(view)
    }

    override fun getItemCount(): Int = labels.size

    override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {
        val label = labels[position]
        holder.item.text = label.item
        holder.jobDescription.text = label.jobDescription
        // Shown after a ": " prefix; CheckListActivity compares the label's own issue type.
        holder.issueType.text = ": ${label.issueType}"

        holder.jobStatus.adapter = ArrayAdapter(holder.itemView.context, android.R.layout.simple_spinner_dropdown_item, statuses)
        // A status not in the list, or null, gives indexOf -1, which is coerced to 0, "Please
        // Select".
        holder.jobStatus.setSelection(statuses.indexOf(label.status).coerceAtLeast(0))
        // Replaced on each bind, so the listener closes over this row's current label.
        holder.jobStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                label.status = statuses[pos]
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // A recycled row still carries the previous label's watcher, so it is removed first.
        holder.remarks.removeTextChangedListener(holder.remarksWatcher)
        // Set after the old watcher is removed and before the new one is added, so the text shown
        // never writes back into a label.
        holder.remarks.setText(label.remarks ?: "")
        holder.remarksWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                label.remarks = s.toString()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        holder.remarks.addTextChangedListener(holder.remarksWatcher)
    }
}
