/*
 * Drives the admin assignment screen end to end. It signs in as user 1, opens the screen with the
 * extras for one task, and toggles technicians by long press. It then confirms on the summary
 * sheet and checks three outcomes that must all name the same two technicians, users 3 and 4: the
 * request recorded by the test server, the result intent handed back to the caller, and the one
 * row written to the local task_details table. The steps must run in this order, because the sheet
 * only appears after the submit click and the result only exists once the screen finishes.
 */
package com.dalmeren.hm

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalmeren.hm.activity.AdminAssignTaskUserActivity
import com.dalmeren.hm.activity.SQLite.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdminAssignTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestApi.reset()

    @Test
    fun adminPicksTechniciansAssignsThemAndKeepsTheAssignment() {
        TestApi.signIn(context, 1)
        // The extras the task screen's admin assign passes for the draft HC-1001 of JC-1001.
        val intent = Intent(context, AdminAssignTaskUserActivity::class.java).putExtra("fromId", "1").putExtra("taskId", "203")
            .putExtra("projectId", "101").putExtra("jobCode", "JC-1001").putExtra("taskCode", "HC-1001")
        val activity = Robolectric.buildActivity(AdminAssignTaskUserActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.contactRecyclerViewChat)
        // Rows can't be pressed until the user list has loaded, so the test waits for all four
        // entries first.
        TestApi.await { list.adapter?.itemCount == 4 }
        fun longPress(position: Int) {
            // A measure followed by a tall layout makes the RecyclerView create a view holder for
            // every row. Without it, findViewHolderForAdapterPosition returns null and the !!
            // throws.
            list.measure(0, 0)
            list.layout(0, 0, 480, 4000)
            list.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        }
        // Omar picked and unpicked; Ravi and Lina stay picked (the admin's own row is hidden).
        listOf(1, 2, 3, 1).forEach(::longPress)

        activity.findViewById<TextView>(R.id.submit).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Job Card : JC-1001", sheet.findViewById<TextView>(R.id.project_id).text.toString())
        assertEquals("Activity Code : HC-1001", sheet.findViewById<TextView>(R.id.task_id).text.toString())
        assertEquals("Ravi Kumar, Lina Santos", sheet.findViewById<TextView>(R.id.technicians_name).text.toString())
        sheet.findViewById<TextView>(R.id.done_button).performClick()
        // The done button finishes the screen asynchronously, so the test waits before reading
        // what was sent and stored.
        TestApi.await { activity.isFinishing }

        val sent = TestApi.server.requests("assignTask").single()
        assertEquals("admin", sent["assignType"].asString)
        // The ids follow the picked positions 2 and 3, in list order.
        assertEquals(listOf("3", "4"), sent.getAsJsonArray("listUser").map { it.asJsonObject["id"].asString })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Ravi Kumar, Lina Santos", shadowOf(activity).resultIntent.getStringExtra("selectedTechnicianNames"))
        // The same assignment is also kept locally, with user ids joined by commas, and exactly
        // one row is expected.
        DBHelper(context).readableDatabase.rawQuery("SELECT task_id, project_id, user_ids FROM task_details", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("203", "101", "3,4"), (0..2).map(it::getString))
            assertEquals(1, it.count)
        }
    }
}
