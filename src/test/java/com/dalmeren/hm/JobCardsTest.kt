/*
 * Tests the job card list screen: what each role sees, completing a card, moving on to its
 * activities, and searching by field. open signs in the given user, builds JobCardActivity and
 * waits until the list shows exactly the expected number of cards. row fetches a laid-out row's
 * view, so it relies on open having waited for the adapter. The search test switches the type
 * spinner and checks that the count and the toast follow each query.
 */
package com.dalmeren.hm

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.dalmeren.hm.activity.JobCardActivity
import com.dalmeren.hm.adapter.JobCardListAdapter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JobCardsTest {

    @Before
    fun setUp() = TestApi.reset()

    private fun open(userId: Int, cards: Int): JobCardActivity {
        TestApi.signIn(RuntimeEnvironment.getApplication(), userId)
        val activity = Robolectric.buildActivity(JobCardActivity::class.java).setup().get()
        // The await compares the item count for equality, so a user who sees more or fewer cards
        // than expected keeps the test waiting rather than passing early.
        TestApi.await { list(activity).adapter?.itemCount == cards }
        return activity
    }

    private fun list(activity: JobCardActivity) = activity.findViewById<RecyclerView>(R.id.jobCardRecyclerView)

    private fun row(activity: JobCardActivity, i: Int) = list(activity).findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun adminCompletesACardAndOpensItsActivities() {
        val activity = open(1, 2)
        val card = row(activity, 0)
        assertEquals(": JC-1001", card.findViewById<TextView>(R.id.jobCardNumberText).text.toString())
        // The info button reveals completeFrame, and tapping completeFrame opens a confirmation
        // dialog whose positive button sends the completion.
        card.findViewById<View>(R.id.admin_complete_info_button).performClick()
        card.findViewById<View>(R.id.completeFrame).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Completion is checked in the server's own data, then through the single projectCompleted
        // request carrying the admin's id "1".
        TestApi.await { TestApi.server.db.getAsJsonArray("jobCards")[0].asJsonObject["status"].asString == "completed" }
        assertEquals("1", TestApi.server.requests("projectCompleted").single()["userId"].asString)

        val adapter = list(activity).adapter as JobCardListAdapter
        // The holder is captured before navigation so that it can be rebound afterwards.
        val holder = list(activity).getChildViewHolder(card) as JobCardListAdapter.ViewHolder
        card.findViewById<View>(R.id.jobCard).performClick()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_job_card) as NavHostFragment).navController
        assertEquals(R.id.jobCardActivityFragment2, nav.currentDestination!!.id)
        // Tapping the card navigates to the activities fragment and passes the card's id "101" as
        // the jobCardId argument.
        assertEquals("101", nav.currentBackStackEntry!!.arguments!!.getString("jobCardId"))

        // The revealed complete button does not follow the row's holder to another job.
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.GONE, card.findViewById<View>(R.id.completeFrame).visibility)
    }

    @Test
    fun aPlainUserSeesOnlyHisCardsWithoutTheCompleteButton() {
        val activity = open(3, 1)
        // User 3 gets one card, and its admin complete button stays GONE.
        assertEquals(View.GONE, row(activity, 0).findViewById<View>(R.id.admin_complete_info_button).visibility)
    }

    @Test
    fun searchMatchesTheStartOfTheChosenField() {
        val activity = open(1, 2)
        val text = activity.findViewById<EditText>(R.id.search_text)
        val type = activity.findViewById<Spinner>(R.id.search_type_spinner)
        // Sets the query and reads the count at once, so the filter has to apply synchronously on
        // each text change.
        fun shown(query: String): Int { text.setText(query); return list(activity).adapter!!.itemCount }

        assertEquals(2, shown("jc-100"))
        assertEquals(1, shown("desert"))
        assertEquals(1, shown("2026-12-05"))
        // Choosing another search type clears the text; the await holds until it is empty so the
        // next query is not mixed with the old one.
        type.setSelection(1)
        TestApi.await { text.text.isEmpty() }
        assertEquals(0, shown("desert"))
        // A query with no matches leaves zero rows and shows a toast.
        assertEquals("No Data Found", ShadowToast.getTextOfLatestToast())
        type.setSelection(2)
        TestApi.await { text.text.isEmpty() }
        assertEquals(1, shown("gulf"))
        // A word that matches the start of this field ("gulf") is found, but "builders" is not,
        // because the test expects matches only at the start of the field.
        assertEquals(0, shown("builders"))
        type.setSelection(3)
        TestApi.await { text.text.isEmpty() }
        assertEquals(1, shown("forklift"))
        type.setSelection(4)
        TestApi.await { text.text.isEmpty() }
        // A shorter prefix of the date matches both cards.
        assertEquals(2, shown("2026-12-0"))
    }
}
