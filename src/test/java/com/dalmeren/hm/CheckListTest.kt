/*
 * Tests the checklist screen for job card 101 and task 202, signed in as user 3. The main test
 * fills every part of the form: a checklist section from the spinner, a row's job status and
 * remark, remark cards with text and sketches, both signatures, a date and time, and the client
 * name and hour meter reading. It then confirms the upload and checks the recorded JSON field by
 * field. A second test checks that an M-type row with no job status stops the upload before any
 * dialog. A third calls the suspend detail API directly.
 */
package com.dalmeren.hm

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.dalmeren.hm.activity.CheckListActivity
import com.dalmeren.hm.activity.ImagePreviewActivity
import com.dalmeren.hm.activity.SketchDrawActivityForChat
import com.dalmeren.hm.adapter.ChecklistAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class CheckListTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestApi.reset()

    private fun open(): CheckListActivity {
        TestApi.signIn(context, 3)
        val intent = Intent(context, CheckListActivity::class.java)
            .putExtra("jobCode", "JC-1001").putExtra("jobId", "101").putExtra("taskId", "202")
        val activity = Robolectric.buildActivity(CheckListActivity::class.java, intent).setup().get()
        // The screen is returned only after the customer name and both checklist rows have loaded,
        // so callers can reach the holders at positions 0 and 1.
        TestApi.await { activity.findViewById<TextView>(R.id.customer_name).text.isNotEmpty() && list(activity).adapter!!.itemCount == 2 }
        return activity
    }

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.checklistJobCardRecyclerView)

    /**
     * The hard cast throws for a row that isn't laid out, since its holder is null.
     */
    private fun row(activity: Activity, i: Int) = list(activity).findViewHolderForAdapterPosition(i) as ChecklistAdapter.LabelViewHolder

    /** Runs the sketch screen the click started, submits it and hands its result back. */
    private fun sign(activity: Activity, view: View) {
        view.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The sketch screen is built from the very intent the click started, so it gets the extras
        // it was sent, and its result intent is passed back unchanged.
        val sketch = Robolectric.buildActivity(SketchDrawActivityForChat::class.java, started.intent).setup().get()
        sketch.findViewById<View>(R.id.submit_sketch_chat).performClick()
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(sketch).resultIntent)
    }

    @Test
    fun aFilledChecklistIsSentAndReturnsCompleted() {
        val activity = open()
        assertEquals(": Gulf Builders", activity.findViewById<TextView>(R.id.customer_name).text.toString())
        // The wait below covers the list reloading for the chosen section.
        activity.findViewById<Spinner>(R.id.spinner).setSelection(1, false)
        TestApi.await { (list(activity).findViewHolderForAdapterPosition(0) as? ChecklistAdapter.LabelViewHolder)?.item?.text == "Hydraulic hoses" }
        // Status index 2 becomes "Not OK" in the adapter's labels, as the wait after the remark
        // confirms.
        row(activity, 0).jobStatus.setSelection(2, false)
        row(activity, 0).remarks.setText("worn")
        TestApi.await { (list(activity).adapter as ChecklistAdapter).labels[0].status == "Not OK" }
        // Each card keeps its own text, and a cancelled card takes its own text with it.
        val remarks = activity.findViewById<LinearLayout>(R.id.remarks_container)
        // Card i is the one just added: it is switched to edit mode and given its text.
        listOf("dropped", "replace next visit", "check seals").forEachIndexed { i, text ->
            activity.findViewById<View>(R.id.add_remark_button).performClick()
            remarks.getChildAt(i).findViewById<View>(R.id.edit_button).performClick()
            remarks.getChildAt(i).findViewById<EditText>(R.id.edt_view).setText(text)
        }
        // A sketch leaves with its card, and a redrawn one replaces the card's first.
        sign(activity, remarks.getChildAt(0).findViewById(R.id.image_view))
        // The second card is signed twice, so its redrawn sketch must replace the first one,
        // leaving a single jpg.
        repeat(2) { sign(activity, remarks.getChildAt(1).findViewById(R.id.image_view)) }
        // Cancelling card 0 takes "dropped" and its sketch away, leaving "replace next visit" and
        // "check seals" behind the jpg.
        remarks.getChildAt(0).findViewById<View>(R.id.cancel_button).performClick()
        sign(activity, activity.findViewById(R.id.sign_of_client))
        sign(activity, activity.findViewById(R.id.sign_of_service_engineer))
        activity.findViewById<View>(R.id.calender_date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 0, 15); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.image_view_client).performClick()
        // The client image opens a preview, started with a plain startActivity rather than for a
        // result.
        assertEquals(ImagePreviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<EditText>(R.id.clientName).setText("Ali")
        activity.findViewById<EditText>(R.id.hmReading).setText("1520")

        // Rows that do not fit on screen have no view holder; their labels are read all the same.
        list(activity).laidOutRows(height = 1)
        // The upload first asks for confirmation, and only the positive button sends.
        activity.findViewById<View>(R.id.upload_to_api).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApi.await { activity.isFinishing }

        assertEquals("CheckList completed", shadowOf(activity).resultIntent.getStringExtra("result_message"))
        val sent = TestApi.server.requests("saveCheckListDataDetails").single()
        assertEquals("101", sent["project"].asJsonObject["id"].asString)
        assertEquals("202", sent["task"].asJsonObject["id"].asString)
        assertEquals("3", sent["from"].asJsonObject["id"].asString)
        assertEquals("Ali", sent["clientName"].asString)
        assertEquals("1520", sent["hmReading"].asString)
        val picked = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse("2026-01-15 09:30")!!
        // The locally picked time is sent formatted in UTC. For example, in a default zone four
        // hours ahead of UTC, a picked 09:30 goes out as 05:30:00.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(picked), sent["checklistEntryDate"].asString)
        val services = sent["servicelist"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("303", "304"), services.map { it["checkListDetailId"].asString })
        // The untouched second row is still sent, with an empty status rather than being left out.
        assertEquals(listOf("Not OK", ""), services.map { it["jobstatus"].asString })
        // Row 0's remark is sent in the quantity field.
        assertEquals("worn", services[0]["quantity"].asString)
        val advice = sent["adviceImage"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("jpg", "text", "text"), advice.map { it["taskFileExt"].asString })
        assertEquals(listOf("replace next visit", "check seals"), advice.drop(1).map { it["fileContent"].asString })
        assertTrue(sent["clientSignatures"].asJsonObject["fileContent"].asString.isNotEmpty())
        assertTrue(sent["technicianSignatures"].asJsonObject["fileContent"].asString.isNotEmpty())
    }

    @Test
    fun anMRowWithoutAJobStatusIsRefused() {
        val activity = open()
        // Row 0 is of issue type M, and this test sets no status for it.
        assertEquals(": M", row(activity, 0).issueType.text.toString())
        activity.findViewById<View>(R.id.upload_to_api).performClick()

        assertTrue(ShadowToast.showedToast("Please select a job status for Issue Type 'M'"))
        // No confirmation dialog is ever shown, because the status check runs before it.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(TestApi.server.requests("saveCheckListDataDetails").isEmpty())
    }

    @Test
    fun theSuspendDetailCallReadsTheChecklistList() {
        // Unconfined starts the call on this thread, and the wait lets any switched-off work
        // finish before runBlocking reads the result.
        val details = CoroutineScope(Dispatchers.Unconfined).async { RetrofitClient.instance.getJobChecklistDetail(3, 101) }
        TestApi.await { details.isCompleted }
        // A single detail must come back, listing the two section names in order.
        assertEquals(listOf("Engine", "Hydraulics"), runBlocking { details.await() }.single().serviceCheckList.map { it.checkListName })
    }
}
