/*
 * Shows a job card's tasks in a list. It reads the card id, type and name from the fragment
 * arguments, gets a TaskDetailsViewModel through its factory, and asks it for tasks using the user
 * id stored in SharedPreferences. Two LiveData observers drive the screen: isLoading toggles the
 * progress bar, and each non-null task details item goes to TaskAdapter as a one-element list,
 * together with the user id, role, job id and type. Typing in the search field filters the adapter
 * by activity code once typing has paused for 500 ms. Tasks are fetched on view creation, on every
 * resume and on each refresh tap, so a newly shown view fetches twice.
 */
package com.dalmeren.hm.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalmeren.hm.R
import com.dalmeren.hm.adapter.TaskAdapter
import com.dalmeren.hm.viewmodel.TaskDetailsViewModel
import com.dalmeren.hm.viewmodel.TaskDetailsViewModelFactory

class JobCardActivityFragment : Fragment() {

    private lateinit var viewModel: TaskDetailsViewModel
    private lateinit var taskAdapter: TaskAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var backSearch: ImageView
    private lateinit var jobCardNameTextView: TextView
    private lateinit var refreshActivity: ImageView
    private var activitySearch: ImageView? = null
    private lateinit var backArrow: ImageView
    private lateinit var searchLayout: LinearLayout
    private lateinit var basicInfoLayout: LinearLayout
    private lateinit var progressBar: ProgressBar
    lateinit var searchView: SearchView
    /**
     * Set in onViewCreated from the jobCardId argument; fetchTasks sends it unchanged, so a
     * missing argument fetches with an empty id.
     */
    private var jobId: String = ""
    /**
     * The single-space defaults are overwritten in onViewCreated, which falls back to an empty
     * string when an argument is absent.
     */
    private var jobType: String = " "
    private var jobCardName: String = " "

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_jobcard_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        jobCardNameTextView =
            view.findViewById<TextView>(R.id.job_card_title_activity)
        backArrow = view.findViewById<ImageView>(R.id.job_card_back_activity)
        basicInfoLayout = view.findViewById<LinearLayout>(R.id.basic_layout)
        searchLayout = view.findViewById<LinearLayout>(R.id.search_activity_layout)
        backSearch = view.findViewById<ImageView>(R.id.job_card_back_search)
        recyclerView = view.findViewById(R.id.jobCardActivityRecyclerView)
        refreshActivity = view.findViewById(R.id.refresh_activity)
        progressBar = view.findViewById(R.id.progress_bar_task_activity)
        searchView = view.findViewById<SearchView>(R.id.search_view_activity)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        taskAdapter = TaskAdapter(requireContext())
        recyclerView.adapter = taskAdapter
        // These keys match the Bundle keys written by JobCardListFragmentDirections.
        jobId = arguments?.getString("jobCardId") ?: ""
        jobType = arguments?.getString("jobCardType") ?: ""
        jobCardName = arguments?.getString("jobCardName") ?: ""
        jobCardNameTextView.text = "Job Card :  " + jobCardName

        val factory = TaskDetailsViewModelFactory(requireContext())
        // Scoped to this fragment's ViewModelStore, so the same instance and its LiveData survive
        // view recreation.
        viewModel = ViewModelProvider(this, factory).get(TaskDetailsViewModel::class.java)

        setupClickListeners()

        // The timed hide and the isLoading observer both set the bar's visibility, so whichever
        // runs last decides what is shown.
        refreshActivity.setOnClickListener {
            // Show progress for 3 seconds, then hide
            showProgressBarForDuration(3000)
            // Fetch tasks
            fetchTasks()
        }

        // Expands the field into an open text box instead of a collapsed search icon.
        searchView.isIconified = false
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Main-looper handler, so the delayed filtering runs on the UI thread where the
            // adapter lives.
            private val handler = Handler(Looper.getMainLooper())
            private var workRunnable: Runnable? = null
            // Filters at once on submit. A delayed filter that is still pending is not cancelled
            // and later applies the latest typed text.
            override fun onQueryTextSubmit(query: String?): Boolean {
                query?.let { taskAdapter.filterByActivityCode(it) }
                return true
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                // Drops the pending filter so only the last text applies. For example, typing "A",
                // "AB" and "ABC" within 500 ms filters once, with "ABC".
                workRunnable?.let { handler.removeCallbacks(it) }
                // Schedule a new work
                workRunnable = Runnable {
                    newText?.let {
                        taskAdapter.filterByActivityCode(it)
                    }
                }
                // Run the work with a short delay
                handler.postDelayed(workRunnable!!, 500)
                return true
            }
        })

        // Observe isLoading state
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading) {
                progressBar.visibility = View.VISIBLE // Show ProgressBar
            } else {
                progressBar.visibility = View.GONE // Hide ProgressBar
            }
        }

        // Preferences are read on every emission, so the adapter gets the id and role currently
        // stored; they default to 0 and an empty string when unset.
        viewModel.taskDetails.observe(viewLifecycleOwner) { taskDetailsItem ->

            val sharedPref = requireActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            val currentUserId: Int = sharedPref.getInt("currentUserId", 0)
            val currentUserRole: String = sharedPref.getString("currentUserRole","") ?: ""

            // Safely handle potential null value
            taskDetailsItem?.let { taskDetails ->
                // Update TaskAdapter with TaskDetailsItem data
                taskAdapter.setData(listOf(taskDetails), currentUserId, jobId, jobType,currentUserRole)
            }
        }
        fetchTasks()
    }

    /**
     * Each call posts its own hide. Taps at 0 ms and 2000 ms still hide the bar at 3000 ms,
     * because the first tap's timer fires then.
     */
    private fun showProgressBarForDuration(duration: Long) {
        progressBar.visibility = View.VISIBLE
        Handler(Looper.getMainLooper()).postDelayed({
            progressBar.visibility = View.GONE
        }, duration)
    }

    private fun fetchTasks() {
        val sharedPref = requireActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        // With no stored id, the request is made for user "0".
        val currentUserId: Int = sharedPref.getInt("currentUserId", 0) // '0' is the default value
        // Fetch tasks using jobId and currentUserId
        viewModel.fetchTasks(currentUserId.toString(), jobId)
    }


    private fun setupClickListeners() {

        // Uses the same action id that JobCardActivityFragmentDirections wraps.
        backArrow.setOnClickListener {
            findNavController().navigate(R.id.action_jobCardActivityFragment2_to_jobCardListFragment2)
        }
    }

    /**
     * Refetches whenever the screen returns to the foreground, so changes made elsewhere show up.
     */
    override fun onResume() {
        super.onResume()
        fetchTasks()
    }

}
