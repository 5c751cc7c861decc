/*
 * The activity lets an admin pick technicians from a contact list fetched for the sender id and
 * assign them to a task. onCreate reads the ids from the intent, loads the list through Retrofit
 * and binds it to ContactListAdapter in "assign" mode. Pressing submit opens a bottom dialog and
 * copies the adapter's selected ids into selectedUserIds. The dialog's done button posts an
 * AssignTaskRequest built from those ids. When the server confirms, it stores the assignment
 * through DBHelper and finishes with RESULT_OK, carrying a message and the shown technician names.
 */
package com.dalmeren.hm.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.activity.SQLite.DBHelper
import com.dalmeren.hm.adapter.ContactListAdapter
import com.dalmeren.hm.fragment.JobCardActivityFragment
import com.dalmeren.hm.model.AssignTaskRequest
import com.dalmeren.hm.model.ResponseData
import com.dalmeren.hm.model.User
import com.dalmeren.hm.model.UserListDataItem

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AdminAssignTaskUserActivity : AppCompatActivity(), ContactListAdapter.OnItemSelectedListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var submitButton: Button
    private var contactListAdapter: ContactListAdapter? = null
    private var fromId: String?=null
    var taskId: String? = null
    var projectId: String? = null

    /**
     * Built when the activity object is constructed, with the activity as its context; getDbHelper
     * hands out this same instance.
     */
    private val dbHelper = DBHelper(this)
    /**
     * Refilled from the adapter on each submit press, cleared first so repeated presses do not
     * pile up duplicate ids; the done button maps each id to a User holding its decimal string,
     * e.g. 17 becomes User("17").
     */
    val selectedUserIds = mutableListOf<Int>()

    fun getDbHelper(): DBHelper {
        return dbHelper
    }

    private lateinit var listTechnicians: LinearLayout
    private lateinit var listActivity: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fromId = intent.getStringExtra("fromId")
        taskId = intent.getStringExtra("taskId")
        projectId= intent.getStringExtra("projectId")
        val sharedPreferences: SharedPreferences =
            getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val currentUserId = sharedPreferences.getInt("currentUserId", 0)
        setContentView(R.layout.activity_admin_assign_task_user)



        recyclerView = findViewById(R.id.contactRecyclerViewChat)
        submitButton = findViewById(R.id.submit)


        recyclerView.layoutManager = LinearLayoutManager(this)
        val apiService = RetrofitClient.getInstance()
        // Requires a "fromId" extra holding a decimal integer; if it is absent, the !! throws, and
        // if it is not a number, toInt throws, and onCreate fails either way.
        val call = apiService.getContactList(fromId!!.toInt())
        call.enqueue(object : Callback<List<UserListDataItem>> {
            override fun onResponse(
                call: Call<List<UserListDataItem>>,
                response: Response<List<UserListDataItem>>
            ) {
                if (response.isSuccessful) {
                    val responseData = response.body()
                    // A null body leaves the adapter null, so the dialog later shows no names and
                    // selectedUserIds keeps whatever it held before.
                    contactListAdapter = responseData?.let {
                        ContactListAdapter("assign",currentUserId,this@AdminAssignTaskUserActivity,it,
                             this@AdminAssignTaskUserActivity
                        )
                    }
                    recyclerView.adapter = contactListAdapter
                }
            }

            override fun onFailure(call: Call<List<UserListDataItem>>, t: Throwable) {
                Toast.makeText(this@AdminAssignTaskUserActivity, "Check Your Internet Connection", Toast.LENGTH_SHORT).show()

            }
        })

        submitButton.setOnClickListener {
            showDialog()
            // showDialog runs first, but selectedUserIds is read only when the dialog's done
            // button is tapped, so the copy below is in place by then.
            contactListAdapter?.getSelectedUserIds()?.let { selectedIds ->
                selectedUserIds.clear()
                selectedUserIds.addAll(selectedIds)
            }
        }

    }
    /**
     * Selection is kept inside the adapter and read in bulk on submit, so this per-item callback
     * needs no work here.
     */
    override fun onItemSelected(userId: Int) {

    }


    @SuppressLint("SetTextI18n")
    private fun showDialog() {
        // Re-reads the extras each time the dialog opens; jobCode and taskCode feed only the
        // labels, and string concatenation turns a missing extra into text such as "Job Card :
        // null".
        fromId = intent.getStringExtra("fromId")
        taskId = intent.getStringExtra("taskId")
        projectId = intent.getStringExtra("projectId")
        var jobCode = intent.getStringExtra("jobCode")
        var taskCode = intent.getStringExtra("taskCode")
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.bottom_sheet_success_layout)

        val doneButton = dialog.findViewById<Button>(R.id.done_button)
        val jobIds =dialog.findViewById<TextView>(R.id.project_id)
        val taskIds =dialog.findViewById<TextView>(R.id.task_id)
        val techniciansNames =dialog.findViewById<TextView>(R.id.technicians_name)

        taskIds.text ="Activity Code : "+taskCode
        jobIds.text ="Job Card : "+jobCode

        contactListAdapter?.let {
            // Names are joined in the order the adapter returns them, e.g. "Ann, Bo"; the same
            // text is sent back to the caller on success.
            val selectedTechnicianNames = it.getSelectedUserNames().joinToString(", ")
            techniciansNames.text = selectedTechnicianNames
        }

        doneButton.setOnClickListener {
            val apiService = RetrofitClient.getInstance()
            val users = selectedUserIds.map { User(it.toString()) }

            // projectId, taskId and fromId must all be present in the intent, otherwise the !!
            // throws inside the click handler.
            val request = AssignTaskRequest(
                fromId = fromId!!,
                projectId = projectId!!,
                taskId = taskId!!,
                listUser = users,
                assignType = "admin"
            )
            // Make the API call
            apiService.assignTask(request)
                .enqueue(object : Callback<ResponseData> {
                    override fun onResponse(call: Call<ResponseData>, response: Response<ResponseData>) {
                        if (response.isSuccessful) {
                            val responseData = response.body()
                            // Only result_code 0 counts as success; any other code, or a null
                            // body, shows the server's result_text, which may read "null".
                            if (responseData?.result_code == 0) {
                                // The local record is written only after the server confirms, so a
                                // failed call leaves the database untouched.
                                dbHelper.insertTaskDetails(taskId!!, projectId!!, selectedUserIds)
                                val resultIntent = Intent()
                                resultIntent.putExtra("result_message", "Assigned successfully!")
                                // Taken from the dialog's TextView, so the caller receives exactly
                                // the comma-joined string the user saw.
                                resultIntent.putExtra("selectedTechnicianNames", techniciansNames.text.toString())
                                setResult(RESULT_OK, resultIntent)
                                finish()
                            } else {
                                Toast.makeText(this@AdminAssignTaskUserActivity, "Failed to assign task: ${responseData?.result_text}", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(this@AdminAssignTaskUserActivity, "Error: ${response.message()}", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onFailure(call: Call<ResponseData>, t: Throwable) {
                        Toast.makeText(
                            this@AdminAssignTaskUserActivity,
                            "Failed to assign task. Please try again.",
                            Toast.LENGTH_SHORT
                        ).show()                    }
                })
        }


        dialog.show()
        // Sizing, background and gravity are applied after show(): full width, height of the
        // content, transparent so the layout's own background shows, anchored to the bottom like a
        // sheet.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val window = dialog.window
        val wlp: WindowManager.LayoutParams? = window?.attributes
        wlp?.windowAnimations =  R.style.DialogAnimation
        dialog.window?.setGravity(Gravity.BOTTOM)
    }

    /**
     * Hides the technician list, shows the admin fragment container and puts a
     * JobCardActivityFragment there with projectId passed as "jobCardId". The transaction is added
     * to the back stack, so Back pops the fragment, but the visibility changes made here are
     * outside the transaction.
     */
    private fun navigateToJobCardActivityFragment() {
        listTechnicians = findViewById(R.id.list_technicians)
        listActivity = findViewById(R.id.fragment_container_admin)

        listTechnicians.visibility = View.GONE
        listActivity.visibility = View.VISIBLE

        val fragment = JobCardActivityFragment()

        val bundle = Bundle()
        bundle.putString("jobCardId", projectId)
        fragment.arguments = bundle

        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_container_admin, fragment)
            .addToBackStack(null)
            .commit()
    }

}
