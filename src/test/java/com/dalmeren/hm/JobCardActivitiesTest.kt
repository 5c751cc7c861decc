/*
 * Drives the job card screen through Robolectric the way a signed-in user would: sign in, load the
 * card list, tap the first card, then check the activity rows that appear for it. open builds
 * JobCardActivity, waits for cards, clicks the first card's jobCard view and waits for the
 * activity rows. views reads the children of the first row of jobCardActivityRecyclerView, after
 * laidOut has measured and laid out that list so its view holders exist. setUp calls TestApi.reset
 * before each test, and the tests edit TestApi.server.db directly to change what the screen
 * fetches.
 */
package com.dalmeren.hm

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.dalmeren.hm.activity.JobCardActivity
import com.dalmeren.hm.activity.TaskConversationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JobCardActivitiesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestApi.reset()

    /**
     * Measures with zero specs and lays the list out in a 480 by 4000 box, because
     * findViewHolderForAdapterPosition returns holders only for rows that have been laid out; the
     * tall box gives the rows room to be bound.
     */
    private fun laidOut(list: RecyclerView) = list.apply { measure(0, 0); layout(0, 0, 480, 4000) }

    /** Signs in, opens the job cards and taps JC-1001, as the user does. */
    private fun open(userId: Int): JobCardActivity {
        TestApi.signIn(context, userId)
        val activity = Robolectric.buildActivity(JobCardActivity::class.java).setup().get()
        val cards = activity.findViewById<RecyclerView>(R.id.jobCardRecyclerView)
        // The card list fills after the activity is set up, so the tap waits until the adapter has
        // at least one card.
        TestApi.await { (cards.adapter?.itemCount ?: 0) > 0 }
        // The click goes to the jobCard view inside row 0, not to the row itself; the !! fails the
        // test if that row was never laid out.
        laidOut(cards).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.jobCard).performClick()
        // The open counts as done only after the server has logged exactly two getJobForAllTasks
        // requests and views finds rows; checking the count alone could pass before the rows are
        // bound.
        TestApi.await { TestApi.server.requests("getJobForAllTasks").size == 2 && views(activity).isNotEmpty() }
        return activity
    }

    /** The activity views of the card's row. */
    private fun views(activity: JobCardActivity): List<View> {
        // Returns an empty list rather than failing while the activity list is not inflated or has
        // no first row, so views can be polled inside TestApi.await.
        val list = activity.findViewById<RecyclerView>(R.id.jobCardActivityRecyclerView) ?: return emptyList()
        val row = laidOut(list).findViewHolderForAdapterPosition(0)?.itemView as ViewGroup? ?: return emptyList()
        // Each child of the first row is one activity view, and the assertions expect them in the
        // order TT-1001, ES-1001, HC-1001.
        return (0 until row.childCount).map { row.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun technicianSeesTheActivitiesSearchesRefreshesAndOpensATask() {
        val activity = open(3)
        val shown = views(activity)
        // Codes are displayed with a leading ": " prefix, so the expected strings include it.
        assertEquals(listOf(": TT-1001", ": ES-1001", ": HC-1001"), shown.map { it.text(R.id.activityCodeText) })
        assertEquals(listOf("Assigned", "Assigned", "UnAssigned"), shown.map { it.text(R.id.status) })
        assertEquals(": Ravi Kumar", shown[0].text(R.id.taskTakerText))
        // The admin's assignment not yet seen: the bell, and the server told it is seen now.
        assertEquals(View.VISIBLE, shown[0].findViewById<View>(R.id.notification_bell).visibility)
        // first() takes the earliest updateNotificationStatus request; its fields are read with
        // asString, so the ids are compared as strings.
        val seen = TestApi.server.requests("updateNotificationStatus").first()
        assertEquals(listOf("3", "101", "201"), listOf("userId", "projectId", "taskId").map { seen[it].asString })

        // Refresh shows what the server holds now (TT-1001 started meanwhile).
        TestApi.server.db.getAsJsonArray("jobCards")[0].asJsonObject.getAsJsonArray("listAllActivity")[0].asJsonObject
            .getAsJsonArray("listTaskTaker")[0].asJsonObject.addProperty("lastStatus", "7")
        activity.findViewById<View>(R.id.refresh_activity).performClick()
        // Setting lastStatus to "7" on the first taker must turn the first row's word into Started
        // once the refresh has refetched.
        TestApi.await { views(activity)[0].text(R.id.status) == "Started" }

        // Submits the lowercase query "es-"; the filter must ignore case for it to keep ES-1001
        // and drop the other two.
        activity.findViewById<SearchView>(R.id.search_view_activity).setQuery("es-", true)
        TestApi.await { views(activity).map { it.text(R.id.activityCodeText) } == listOf(": ES-1001") }

        views(activity)[0].performClick()
        // Clicking the one remaining row starts TaskConversationActivity, and its extras carry
        // ES-1001's project, task id 202, code, first taker and shown status.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TaskConversationActivity::class.java.name, started.component!!.className)
        assertEquals(101, started.getIntExtra("projectId", 0))
        assertEquals("202", started.getStringExtra("activityTaskId"))
        assertEquals("ES-1001", started.getStringExtra("activityCode"))
        assertEquals("3", started.getStringExtra("taskTakerId"))
        assertEquals("Assigned", started.getStringExtra("activityStatus"))
    }

    @Test
    fun theStatusWordFollowsTheUsersLastStatus() {
        val acts = TestApi.server.db.getAsJsonArray("jobCards")[0].asJsonObject.getAsJsonArray("listAllActivity")
        fun taker(i: Int) = acts[i].asJsonObject.getAsJsonArray("listTaskTaker")[0].asJsonObject
        // lastStatus "3" on the first activity's taker and "9" on the second's; the expected
        // Paused and Started show that the status word follows lastStatus rather than the assigned
        // state.
        taker(0).addProperty("lastStatus", "3")
        taker(1).addProperty("lastStatus", "9")
        val activity = open(3)
        // The third activity is left untouched, so it keeps UnAssigned.
        assertEquals(listOf("Paused", "Started", "UnAssigned"), views(activity).map { it.text(R.id.status) })
    }

    @Test
    fun onlyTakersGiversAndDraftsOpen() {
        // A group admin is neither taker nor giver of TT-1001, but may take up the draft HC-1001.
        val activity = open(2)
        val shown = views(activity)
        // This user sees the lowercase word "assigned", unlike the capitalised "Assigned" that the
        // taker in the first test sees.
        assertEquals("assigned", shown[0].text(R.id.status))
        shown[0].performClick()
        assertEquals("You are not assigned to this task", ShadowToast.getTextOfLatestToast())
        // Clicking an activity the user neither takes nor gives shows a toast and starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        shown[2].performClick()
        // 203 is the task id of the draft HC-1001, which this user may still open.
        assertEquals("203", shadowOf(activity).nextStartedActivity.getStringExtra("activityTaskId"))
    }
}
