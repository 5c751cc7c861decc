/*
 * The dashboard's contact tab. Once the view is inflated, two independent requests fill the
 * contact list and the group list, and either may finish first. Each reply is used only if it
 * succeeded, has a body and the fragment is still added. The group reply is also stored in
 * groupList, which the members dialog reads.
 */
package com.dalmeren.hm.fragment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.adapter.ContactListAdapter
import com.dalmeren.hm.adapter.GroupListAdapter
import com.dalmeren.hm.adapter.GroupMemberListAdapter
import com.dalmeren.hm.model.GroupListDataItem
import com.dalmeren.hm.model.UserListDataItem

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The dashboard's contact tab: the users of getListOfUsers (ContactListAdapter hides the signed-in
 * user's own row) and the groups of listGroupMember. A tap on either opens CustomDialogFragment.
 */
class ContactFragment : Fragment(), ContactListAdapter.OnItemSelectedListener,
    GroupListAdapter.OnButtonClickListener {

    private lateinit var contactRecyclerView: RecyclerView
    private lateinit var groupRecyclerView: RecyclerView
    /**
     * Empty until the group request succeeds; onButtonClick reads it.
     */
    private var groupList: List<GroupListDataItem> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_contact, container, false)
        contactRecyclerView = view.findViewById(R.id.contactRecyclerView)
        groupRecyclerView = view.findViewById(R.id.groupRecyclerView)
        contactRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        groupRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // 0 when no user id was saved.
        val currentUserId = requireActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            .getInt("currentUserId", 0)

        val apiService = RetrofitClient.getInstance()
        apiService.getContactList(currentUserId).enqueue(object : Callback<List<UserListDataItem>> {
            override fun onResponse(call: Call<List<UserListDataItem>>, response: Response<List<UserListDataItem>>) {
                // The body is null on a non-2xx reply. The isAdded check keeps requireActivity
                // from throwing once the fragment has been detached.
                val users = response.body()
                // The adapter casts its context to AppCompatActivity to show the dialog.
                if (response.isSuccessful && users != null && isAdded) {
                    contactRecyclerView.adapter =
                        ContactListAdapter("contact", currentUserId, requireActivity(), users, this@ContactFragment)
                }
            }

            override fun onFailure(call: Call<List<UserListDataItem>>, t: Throwable) {
                // context is null after detach, and then no toast is shown.
                context?.let { Toast.makeText(it, "Check Your Internet Connection", Toast.LENGTH_SHORT).show() }
            }
        })
        apiService.getGroupList(currentUserId).enqueue(object : Callback<List<GroupListDataItem>> {
            override fun onResponse(call: Call<List<GroupListDataItem>>, response: Response<List<GroupListDataItem>>) {
                val groups = response.body()
                if (response.isSuccessful && groups != null && isAdded) {
                    // Replaced only on a successful reply. A failure keeps the earlier list, which
                    // is empty on first load.
                    groupList = groups
                    groupRecyclerView.adapter = GroupListAdapter(requireActivity(), groups, this@ContactFragment)
                }
            }

            override fun onFailure(call: Call<List<GroupListDataItem>>, t: Throwable) {
                context?.let { Toast.makeText(it, "Check Your Internet Connection", Toast.LENGTH_SHORT).show() }
            }
        })
        return view
    }

    /**
     * In "contact" mode the adapter opens CustomDialogFragment itself and never calls this.
     */
    override fun onItemSelected(userId: Int) = Unit

    /**
     * The members button carries no group, so the dialog lists the members of every group.
     */
    override fun onButtonClick() {
        val membersView = RecyclerView(requireContext())
        membersView.layoutManager = LinearLayoutManager(requireContext())
        // Before the group reply arrives, the dialog opens with no members.
        membersView.adapter = GroupMemberListAdapter(requireContext(), groupList)
        AlertDialog.Builder(requireContext())
            .setTitle("Group members")
            .setView(membersView)
            .setPositiveButton("Close", null)
            .show()
    }
}
