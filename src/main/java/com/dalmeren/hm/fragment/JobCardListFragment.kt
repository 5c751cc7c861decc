/*
 * Lists the user's job cards with search. The adapter holds the search type and the query, and the
 * dropdown and text field feed them. A new type clears the text, and each edit sets the query.
 * Cards come from JobCardListViewModel's LiveData, and loading and error drive the progress bar
 * and a toast. A tap navigates to the card's activities with its name, id and type.
 */
package com.dalmeren.hm.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.adapter.CustomDropdownAdapter
import com.dalmeren.hm.adapter.JobCardListAdapter
import com.dalmeren.hm.viewmodel.JobCardListViewModel

/**
 * The user's job cards, searched by the type picked in the dropdown (positions give searchType 0
 * to 4) and the text typed; a tap opens the card's activities.
 */
class JobCardListFragment : Fragment() {

    private lateinit var viewModel: JobCardListViewModel
    private lateinit var adapter: JobCardListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_jobcard_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 0 when no user id was saved.
        val currentUserId = requireActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("currentUserId", 0)
        val searchText = view.findViewById<EditText>(R.id.search_text)
        val searchType = view.findViewById<Spinner>(R.id.search_type_spinner)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar_job_card)
        val recyclerView = view.findViewById<RecyclerView>(R.id.jobCardRecyclerView)

        // The lambda gets each tapped card's name, id and type and passes them to the navigation
        // action.
        adapter = JobCardListAdapter(requireContext(), RetrofitClient.instance, currentUserId, 0) { name, id, type ->
            findNavController().navigate(JobCardListFragmentDirections.actionJobCardListFragment2ToJobCardActivityFragment2(name, id, type))
        }
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // Spinner position indexes this list, so the order matters: position 3, for example, is
        // "Description".
        searchType.adapter = CustomDropdownAdapter(requireContext(), listOf(
            "All" to android.R.drawable.ic_menu_search,
            "Job Card" to android.R.drawable.ic_menu_agenda,
            "Customer" to android.R.drawable.ic_menu_myplaces,
            "Description" to android.R.drawable.ic_menu_edit,
            "Date" to android.R.drawable.ic_menu_my_calendar
        ))
        searchType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
                // The adapter drops the query on a new search type, so the field is emptied too.
                searchText.text.clear()
                // Clearing the text first fires the watcher, so the adapter briefly gets an empty
                // query under the old type before the type changes.
                adapter.setSearchType(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        searchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, so the adapter re-filters per keystroke.
                adapter.query = s.toString()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Scoped to the fragment, so the view model outlives view recreation. The observers use
        // viewLifecycleOwner and stop with the view.
        viewModel = ViewModelProvider(this).get(JobCardListViewModel::class.java)
        viewModel.jobCards.observe(viewLifecycleOwner) { adapter.updateData(it) }
        viewModel.loading.observe(viewLifecycleOwner) { progressBar.visibility = if (it) View.VISIBLE else View.GONE }
        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() }
        }
        // Runs on each onViewCreated, so the cards are fetched again whenever the view is rebuilt.
        viewModel.fetchJobCards(currentUserId)
    }
}
