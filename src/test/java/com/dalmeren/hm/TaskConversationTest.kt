/*
 * Exercises the task conversation screen against the test server: reading and posting messages,
 * the start, hold, pause, end, deassign, complete and self-assign actions, sketches, uploads, and
 * how message rows bind. open imitates the tap that opens a task by building the same extras from
 * TestApi.server.db, after optionally overwriting the user's lastStatus there, and waits until
 * loading has stopped. act taps an action control and confirms the bottom sheet it opens, while
 * statuses, posted and descriptions read back what the server received. setUp grants location and
 * fixes the last GPS location at 25.2, 55.3, which the start and end requests are checked against.
 */
package com.dalmeren.hm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dalmeren.hm.activity.ImageViewerActivity
import com.dalmeren.hm.activity.SketchDrawActivityForChat
import com.dalmeren.hm.activity.TaskConversationActivity
import com.dalmeren.hm.adapter.MessagesAdapter
import com.dalmeren.hm.model.TaskConversationFiley
import com.bumptech.glide.request.Request
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TaskConversationTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Every activity that open builds is kept here so tearDown can pause, stop and destroy it;
     * several tests open more than one.
     */
    private val controllers = mutableListOf<ActivityController<TaskConversationActivity>>()

    @Before
    fun setUp() {
        TestApi.reset()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The fix is stamped with the current time, so the location code sees it as a recent
        // last-known location.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.2; longitude = 55.3; time = System.currentTimeMillis() }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    @After
    fun tearDown() = controllers.forEach { it.pause().stop().destroy() }

    private fun activityOf(taskId: String): Pair<JsonObject, JsonObject> {
        // Takes the first card that has an activity with this task id; first throws
        // NoSuchElementException if no card has it.
        val card = TestApi.server.db.getAsJsonArray("jobCards").map { it.asJsonObject }
            .first { c -> c.getAsJsonArray("listAllActivity").any { it.asJsonObject.get("taskId").asString == taskId } }
        // Returns the card and the activity together, since open needs fields from both.
        return card to card.getAsJsonArray("listAllActivity").map { it.asJsonObject }.first { it.get("taskId").asString == taskId }
    }

    private fun takerOf(taskId: String, userId: Int) =
        activityOf(taskId).second.getAsJsonArray("listTaskTaker").map { it.asJsonObject }.first { it.get("userId").asString == "$userId" }

    /** Signs the user in and opens the task with the extras TaskAdapter.handleItemClick puts. */
    private fun open(taskId: String, userId: Int, lastStatus: String = ""): TaskConversationActivity {
        TestApi.signIn(context, userId)
        val (card, task) = activityOf(taskId)
        val takers = task.getAsJsonArray("listTaskTaker").map { it.asJsonObject }
        // mine is null when the user is not a taker of this task, for example user 1 on 202 or
        // user 4 on 203.
        val mine = takers.find { it.get("userId").asString == "$userId" }
        // Writing lastStatus into the server data makes refetches return it too, not just the
        // intent extra.
        mine?.addProperty("lastStatus", lastStatus)
        // The first taker's id is used for both taskTakerId and firstTaskTakerId, or "" when the
        // task has no takers.
        val first = takers.firstOrNull()?.get("userId")?.asString ?: ""
        val intent = Intent(context, TaskConversationActivity::class.java)
            .putExtra("projectId", card.get("id").asInt).putExtra("taskGiverName", task.get("taskGiverName").asString)
            .putExtra("taskGiverId", task.get("taskGiverId").asString).putExtra("jobCardNo", card.get("projectName").asString)
            .putExtra("taskTakerId", first).putExtra("activityTaskId", taskId).putExtra("activityCode", task.get("taskActivity").asString)
            .putExtra("firstTaskTakerId", first).putExtra("activityStatus", mine?.get("status")?.asString ?: task.get("taskStatus").asString)
            .putExtra("jobType", card.get("jobType").asString).putExtra("estimatedHrs", task.get("estimatedTravelHours").asString)
            .putExtra("taskName", task.get("taskName").asString).putExtra("lastStatus", if (mine != null) lastStatus else "")
            .putExtra("lastEndTime", "")
        val activity = Robolectric.buildActivity(TaskConversationActivity::class.java, intent).setup().also { controllers.add(it) }.get()
        // Ready means the view model reports isLoading false and the progress bar is not VISIBLE.
        TestApi.await { activity.taskDetailsViewModel.isLoading.value == false && !activity.shown(R.id.progressBar) }
        return activity
    }

    private fun TaskConversationActivity.view(id: Int) = findViewById<View>(id)
    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both count as hidden.
     */
    private fun TaskConversationActivity.shown(id: Int) = view(id).visibility == View.VISIBLE
    private fun TaskConversationActivity.label() = findViewById<TextView>(R.id.task_action_text).text.toString()
    private fun TaskConversationActivity.rows() = (findViewById<RecyclerView>(R.id.messageRecyclerView).adapter as MessagesAdapter).taskConversations

    /** Clicks an action control and confirms its sheet, with remarks when given. */
    private fun act(activity: TaskConversationActivity, id: Int, remarks: String? = null) {
        activity.view(id).performClick()
        // Assumes the latest dialog is the sheet that the click just opened.
        val sheet = ShadowDialog.getLatestDialog()
        // Remarks are typed only when given, so actions without remarks confirm with the field
        // left as it is.
        remarks?.let { sheet.findViewById<EditText>(R.id.sheet_remarks).setText(it) }
        sheet.findViewById<Button>(R.id.sheet_confirm).performClick()
    }

    private fun statuses() = TestApi.server.requests("taskStatus")
    private fun posted() = TestApi.server.requests("taskConversationEntry")
        .flatMap { it.getAsJsonArray("listTaskConversationFiles").map { f -> f.asJsonObject } }
    private fun descriptions() = posted().map { it.get("description").asString }

    @Test
    fun technicianReadsWritesAndStartsTheActivity() {
        val activity = open("202", 3)
        TestApi.await { activity.rows().isNotEmpty() }
        // The fixture's first message for task 202 is the opening instruction, and with no status
        // the action reads Start.
        assertEquals("Please start the engine service today", activity.rows().first().description)
        assertEquals("Start", activity.label())

        val input = activity.findViewById<EditText>(R.id.messageInputEditText)
        input.setText("On my way")
        // The time and parentId keep ASCII digits, whatever digits the device's language writes.
        val locale = Locale.getDefault()
        // This locale writes Arabic-Indic digits; it is restored in finally so later tests are not
        // affected.
        Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"))
        try { activity.view(R.id.sendButton).performClick() } finally { Locale.setDefault(locale) }
        TestApi.await { input.text.isEmpty() }
        val parentId = TestApi.server.requests("taskConversationEntry").single().get("parentId").asString
        // The parentId must be a date, a space and eight digits or colons, followed by four more
        // digits, all ASCII.
        assertTrue(parentId, parentId.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9:]{8}[0-9]{4}")))
        assertEquals("text", posted().single { it.get("description").asString == "On my way" }.get("fileType").asString)
        assertTrue(activity.rows().any { it.description == "On my way" })

        // Tapping the action label reveals the action panel holding the start button.
        activity.view(R.id.task_action_text).performClick()
        assertTrue(activity.shown(R.id.linearLayoutActionInfo))
        act(activity, R.id.startButton)
        // The action buttons follow the activities fetched again after the start.
        TestApi.await { activity.label() == "Started" && descriptions().contains("Activity started") && activity.shown(R.id.pauseButton) }
        val start = statuses().single()
        // The start sends status 7 with the latitude from setUp, and the server's data then holds
        // lastStatus "7" for this taker.
        assertEquals(7, start.get("status").asInt)
        assertEquals("25.2", start.get("startDateLatitude").asString)
        assertEquals("7", takerOf("202", 3).get("lastStatus").asString)
        // The start also posts a map message whose text begins with the fixed coordinates.
        assertTrue(posted().any { it.get("fileType").asString == "map" && it.get("description").asString.startsWith("Latitude: 25.2\nLongitude: 55.3") })
        assertTrue(activity.shown(R.id.endButton) && !activity.shown(R.id.startButton))
        // The timer is running once its text starts with "00:0".
        TestApi.await { activity.findViewById<TextView>(R.id.timmerTextView).text.startsWith("00:0") }

        // Every 15 s only what came after the newest row is fetched.
        TestApi.server.db.getAsJsonArray("conversations").add(JsonParser.parseString("""{"taskId": "202", "listTaskConversationFiles": [
            {"dateOfFile": "2099-01-01 00:00:00", "description": "Noted", "fileType": "text", "fileName": "", "id": "reply-1", "userId": 1}]}""").asJsonObject)
        // Advancing the looper by 15 seconds fires the polling fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        TestApi.await { activity.rows().any { it.description == "Noted" } }
        // No message id may appear twice after the poll, so rows already shown must not be added
        // again.
        assertEquals(activity.rows().size, activity.rows().distinctBy { it.id }.size)
    }

    @Test
    fun eachStatusShowsItsControls() {
        // status -> start, deassign, pause, hold, end, checklist, end of day, resume, restart, chat
        val table = mapOf(
            "" to "1100000001", "7" to "0011110001", "1" to "0011110100", "3" to "0011110010", "9" to "0000001001", "6" to "1000000001")
        val ids = listOf(R.id.startButton, R.id.deassignButton, R.id.pauseButton, R.id.holdButton, R.id.endButton, R.id.checkListButton,
            R.id.completeButton, R.id.holdToResume, R.id.pauseToRestart, R.id.chatLayout)
        table.forEach { (status, expected) ->
            val activity = open("202", 3, status)
            assertEquals("status '$status'", expected, ids.joinToString("") { if (activity.shown(it)) "1" else "0" })
            // For a taker, the admin complete and self-assign controls stay hidden whatever the
            // status.
            assertTrue(!activity.shown(R.id.adminComplete) && !activity.shown(R.id.selfAssignLayout))
        }
        // Travel Time keeps the chat hidden even while running.
        val travel = open("201", 3, "7")
        assertTrue(travel.shown(R.id.pauseButton) && !travel.shown(R.id.chatLayout))
    }

    @Test
    fun holdAndPauseTakeRemarksAndComeBack() {
        val activity = open("202", 3, "7")
        act(activity, R.id.holdButton, "Waiting for parts")
        // Holding with remarks posts them as a "Remarks: " message and swaps in the resume
        // control.
        TestApi.await { activity.shown(R.id.holdToResume) && descriptions().contains("Remarks: Waiting for parts") }
        assertEquals("Hold", activity.label())
        assertTrue(!activity.shown(R.id.chatLayout))
        // Status 1 is the first request, and the remarks travel in the request as well as in the
        // posted message.
        TestApi.await { statuses().size == 1 }
        assertEquals(1, statuses()[0].get("status").asInt)
        assertEquals("Waiting for parts", statuses()[0].get("remarks").asString)

        act(activity, R.id.holdToResumeButton)
        TestApi.await { activity.label() == "Resume" && descriptions().contains("Activity resumed") }
        // Resume sends status 2 and brings the chat back.
        assertEquals(2, statuses()[1].get("status").asInt)
        assertTrue(activity.shown(R.id.chatLayout) && !activity.shown(R.id.holdToResume))

        act(activity, R.id.pauseButton, "Lunch")
        TestApi.await { activity.label() == "Paused" && descriptions().contains("Remarks: Lunch") && statuses().size == 3 }
        // Pause sends status 3 with its remarks and hides the chat.
        assertEquals(3, statuses()[2].get("status").asInt)
        assertTrue(activity.shown(R.id.pauseToRestart) && !activity.shown(R.id.chatLayout))

        act(activity, R.id.pauseToRestartButton)
        TestApi.await { activity.label() == "Restart" && descriptions().contains("Activity restarted") }
        assertEquals(4, statuses()[3].get("status").asInt)
        // Restart sends status 4, and the server's data then holds lastStatus "4" for this taker.
        assertEquals("4", takerOf("202", 3).get("lastStatus").asString)
    }

    @Test
    fun endSendsTheEndTimeAndOffersTheDayReport() {
        val activity = open("202", 3, "7")
        act(activity, R.id.endButton)
        TestApi.await { activity.label() == "Ended" && descriptions().contains("Activity ended") && activity.shown(R.id.completeButton) }
        val end = statuses().single()
        // Ending sends status 9 with the longitude from setUp.
        assertEquals(9, end.get("status").asInt)
        assertEquals("55.3", end.get("endDateLongitude").asString)
        // The lastEndTime stored for the taker must equal the travelEndTime that the end request
        // sent.
        assertEquals(end.get("travelEndTime").asString, takerOf("202", 3).get("lastEndTime").asString)
        assertTrue(!activity.shown(R.id.startButton) && !activity.shown(R.id.pauseButton))
    }

    @Test
    fun deassignPutsTheActivityBackToDraft() {
        val activity = open("202", 3)
        act(activity, R.id.deassignButton, "Wrong skills")
        TestApi.await { activity.label() == "draft" && descriptions().contains("Activity deassigned by Ravi") }
        // Deassigning sends status 8 with the remarks and sets the task back to draft in the
        // server's data.
        assertEquals(8, statuses().single().get("status").asInt)
        assertEquals("Wrong skills", statuses().single().get("remarks").asString)
        assertEquals("draft", activityOf("202").second.get("taskStatus").asString)
        assertTrue(!activity.shown(R.id.chatLayout))
        // The activities list covers the conversation and takes its touches.
        val list = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        // The activities list fragment must be clickable and have a background, so it hides the
        // conversation and does not pass touches through to it.
        assertTrue(list.isClickable && list.background != null)
    }

    @Test
    fun onlyRolesOtherThanUserComplete() {
        // A taker with status 7 sees no admin complete control.
        assertTrue(!open("202", 3, "7").shown(R.id.adminComplete))
        // User 1 is not a taker of 202, so open sends the task's own status and no lastStatus.
        val admin = open("202", 1)
        assertTrue(admin.shown(R.id.adminComplete) && admin.shown(R.id.adminAssignLayout) && !admin.shown(R.id.chatLayout))
        act(admin, R.id.adminComplete)
        // The completion message names the completing user, and the control hides afterwards.
        TestApi.await { descriptions().contains("Completed by Sara") && !admin.shown(R.id.adminComplete) }
        assertEquals(5, statuses().single().get("status").asInt)
        // Completion sends status 5 and marks the task completed in the server's data.
        assertEquals("completed", activityOf("202").second.get("taskStatus").asString)
    }

    @Test
    fun selfAssignMakesTheUserATaker() {
        // User 4 is not a taker of the draft 203 and sees only the self-assign option.
        val activity = open("203", 4)
        assertTrue(activity.shown(R.id.selfAssignLayout) && !activity.shown(R.id.taskActionLayout) && !activity.shown(R.id.adminAssignLayout))
        // A rejected assignment keeps the button to try again.
        TestApi.server.fail("assignTask", 200)
        activity.view(R.id.selfAssignTaskButton).performClick()
        // The failed assignTask request must end in a toast, with the self-assign layout still
        // shown.
        TestApi.await { ShadowToast.getTextOfLatestToast() == "Failed to assign task: Server error" }
        assertTrue(activity.shown(R.id.selfAssignLayout))
        // reset is called before the retry; the retried assignTask request must then be the only
        // one logged.
        TestApi.reset()
        activity.view(R.id.selfAssignTaskButton).performClick()
        TestApi.await { activity.shown(R.id.taskActionLayout) }
        val request = TestApi.server.requests("assignTask").single()
        assertEquals("self", request.get("assignType").asString)
        assertEquals("4", request.getAsJsonArray("listUser")[0].asJsonObject.get("id").asString)
        // The new taker starts with an empty lastStatus, which shows the start button and the
        // chat.
        assertEquals("", takerOf("203", 4).get("lastStatus").asString)
        assertTrue(!activity.shown(R.id.selfAssignLayout) && activity.shown(R.id.chatLayout) && activity.shown(R.id.startButton))
    }

    @Test
    fun aSketchIsUploadedThenEntered() {
        val activity = open("202", 3)
        activity.view(R.id.sketch).performClick()
        // The chooser is a DialogFragment tagged chooseOption, which is added asynchronously.
        TestApi.await { activity.supportFragmentManager.findFragmentByTag("chooseOption") != null }
        val chooser = activity.supportFragmentManager.findFragmentByTag("chooseOption") as DialogFragment
        chooser.dialog!!.findViewById<Button>(R.id.btnSketch).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SketchDrawActivityForChat::class.java.name, started.intent.component!!.className)

        val sketch = File(context.cacheDir, "sketch.png")
        sketch.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Returns an 8 by 8 PNG as the sketch's filePath result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("filePath", sketch.absolutePath))
        TestApi.await { activity.rows().any { it.fileType == "image" } }
        val stored = TestApi.server.requests("uploadMultiMediaFiles").single().get("storedName").asString
        // The uploaded bytes stored on the server must equal the file's bytes, and the posted
        // message and the row must both name that stored file.
        assertTrue(sketch.readBytes().contentEquals(TestApi.server.file(stored)))
        assertEquals(stored, posted().single { it.get("fileType").asString == "image" }.get("fileName").asString)
        assertEquals(stored, activity.rows().single { it.fileType == "image" }.fileName)

        // The stored file comes back from the file host into its row and into the viewer (Glide's request completes).
        fun ImageView.loaded() = (getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? Request)?.isComplete == true
        // Looks the image up again on each call, because the list may rebind its rows while the
        // test waits.
        val image = { activity.findViewById<RecyclerView>(R.id.messageRecyclerView).laidOutRows().last().findViewById<ImageView>(R.id.img_sent) }
        TestApi.await { image().loaded() }
        image().performClick()
        // Tapping the image starts the viewer, and its full image must load from the stored file
        // too.
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        TestApi.await { viewer.findViewById<ImageView>(R.id.fullImageView).loaded() }
    }

    @Test
    fun aFailedUploadHidesTheProgress() {
        val activity = open("202", 3)
        TestApi.server.fail("taskConversationEntry", 500)
        val file = File(context.cacheDir, "report.pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Both buttons are fed the same file while entries fail, and each must show its own
        // failure toast and hide the progress bar.
        for ((button, toast) in listOf(R.id.document to "Failed to upload file", R.id.gallery to "Failed to upload video")) {
            activity.view(button).performClick()
            // Answers the picker that the button started with the file's URI.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            TestApi.await { ShadowToast.getTextOfLatestToast() == toast }
            assertTrue(toast, !activity.shown(R.id.progressBar))
        }
    }

    @Test
    fun rowsShowOnlyTheirOwnKind() {
        // A location from the task giver shows as one.
        TestApi.server.db.getAsJsonArray("conversations").add(JsonParser.parseString("""{"taskId": "202", "listTaskConversationFiles": [{"dateOfFile":
            "2026-12-01 09:05:00.000", "description": "Latitude: 25.2\nLongitude: 55.3\nAddress: Depot", "fileType": "map", "id": "map-1", "userId": 1}]}""").asJsonObject)
        val activity = open("202", 3)
        TestApi.await { activity.rows().size == 2 }
        val row = activity.findViewById<RecyclerView>(R.id.messageRecyclerView).laidOutRows().last()
        assertTrue(row.findViewById<View>(R.id.receive_location_layout).visibility == View.VISIBLE)
        // A received location shows the address followed by the latitude and longitude in the
        // format below.
        assertEquals("Depot Lat: 25.2, Lon: 55.3", row.findViewById<TextView>(R.id.txt_receive_location).text.toString())

        // A sent image still uploading, bound where a text was, shows no text.
        val adapter = MessagesAdapter(3, activity, mutableListOf(TaskConversationFiley(description = "Hi", fileType = "text", userId = 3),
            TaskConversationFiley(fileType = "image", userId = 3, isUploading = true)))
        val holder = adapter.onCreateViewHolder(activity.findViewById(R.id.messageRecyclerView), MessagesAdapter.ITEM_SENT)
        adapter.onBindViewHolder(holder, 0)
        // Binding the image into the holder that last showed the text must hide the text layout.
        adapter.onBindViewHolder(holder, 1)
        assertTrue(holder.itemView.findViewById<View>(R.id.sent_message_layout).visibility == View.GONE)
    }
}
