/*
 * Runs the chat screen of one job-card activity. It lists the activity's conversation and posts
 * text, map locations, photos, videos, picked files, audio and sketches into it. It also moves the
 * activity through its statuses: start, pause, hold, resume, restart, end, end-of-day report,
 * complete, self or admin assignment, and deassignment. The screen's views and state live in
 * top-level properties of the package, so the callback and listener classes here read and change
 * them directly, and a newer screen's onCreate rebinds them. Each status action goes from a button
 * to a confirmation sheet, then to a device location (the last known fix, else one fresh fix),
 * then to a status request and a run of chat messages posted one after another with the location
 * message first. onCreate must bind the views and create the view models before anything touches
 * them, and the 15 s refresh and the 1 s timer tick run until onDestroy stops them.
 */
package com.dalmeren.hm.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Geocoder
import android.location.Location
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.adapter.MessagesAdapter
import com.dalmeren.hm.fragment.ChooseOptionDialogFragment
import com.dalmeren.hm.model.AssignTaskRequest
import com.dalmeren.hm.model.ChecklistItem
import com.dalmeren.hm.model.Froms
import com.dalmeren.hm.model.Fromss
import com.dalmeren.hm.model.JobCardDataItem
import com.dalmeren.hm.model.Message
import com.dalmeren.hm.model.Project
import com.dalmeren.hm.model.Task
import com.dalmeren.hm.model.TaskConversation
import com.dalmeren.hm.model.TaskConversationFiles
import com.dalmeren.hm.model.TaskConversationFiley
import com.dalmeren.hm.model.TaskStatusRequest
import com.dalmeren.hm.model.TaskStatusRequestForPunching
import com.dalmeren.hm.model.TaskStatusRequestForResume
import com.dalmeren.hm.model.TaskStatusRequestPause
import com.dalmeren.hm.model.TaskStatusRequestStart
import com.dalmeren.hm.model.Tasks
import com.dalmeren.hm.model.Tos
import com.dalmeren.hm.model.User
import com.dalmeren.hm.utils.DataHelper
import com.dalmeren.hm.viewmodel.JobCardListViewModel
import com.dalmeren.hm.viewmodel.TaskConversationViewModel
import com.dalmeren.hm.viewmodel.TaskDetailsViewModel
import com.dalmeren.hm.viewmodel.TaskDetailsViewModelFactory
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.jvm.internal.Ref

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import com.google.android.gms.tasks.Task as PlayTask

const val PERCENTAGE_REQUEST_CODE = 1007
const val WRITE_REQUEST_CODE = 1022

/**
 * Request codes handed to startActivityForResult and requestPermissions; onActivityResult and
 * onRequestPermissionsResult tell results apart only by them, so the codes in use must all differ.
 */
internal val PICK_IMAGE_REQUEST = 1
internal val CAMERA_REQUEST_CODE = 1001
internal val CAMERA_PERMISSION_CODE = 100
internal val VIDEO_CAPTURE_REQUEST_CODE = 1002
internal val VIDEO_SELECT_REQUEST_CODE = 2001
internal val DOCUMENT_PICK_REQUEST_CODE = 1004
internal val AUDIO_PICK_REQUEST_CODE = 1005
internal val REQUEST_MAP_LOCATION = 101
internal val SKETCH_REQUEST_CODE = 222
internal val ADMIN_ASSIGN_REQUEST_CODE = 555
internal val EOD_REQUEST_CODE = 8
internal val CHECK_LIST_REQUEST_CODE = 9
/**
 * Every property from here down is shared by all instances of this screen and by the classes of
 * this package; onCreate and bindViews assign them again, so they follow the newest screen.
 */
internal lateinit var progressBar: ProgressBar
internal lateinit var messageRecyclerView: RecyclerView
internal lateinit var sendButton: ImageView
internal lateinit var messageInputEditText: EditText

internal lateinit var messageAdapter: MessagesAdapter
internal lateinit var attachmentLayout: LinearLayout
internal lateinit var attachment: ImageView
internal lateinit var pauseButton: LinearLayout
internal lateinit var holdButton: LinearLayout
private lateinit var completeButton: LinearLayout
internal lateinit var deassignButton: LinearLayout
internal lateinit var endButton: LinearLayout
internal lateinit var checkListButton: LinearLayout
internal lateinit var parentLayout: LinearLayout
/**
 * Set by uploadToServer when a file upload starts;
 * TaskConversationActivityUploadImageToServerCallback clears it on success, error and failure, and
 * onCreate resets it.
 */
internal var isUploadInProgress = false

internal lateinit var taskGiverName: TextView
internal lateinit var jobId: TextView
internal lateinit var jobIdChatUnder: TextView
internal lateinit var activityId: TextView
internal lateinit var activityIdChatUnder: TextView
internal lateinit var timmerTextView: TextView
internal lateinit var fusedLocationClient: FusedLocationProviderClient
lateinit var dataHelper: DataHelper
var senderRoom:String?=null
var receiverRoom:String?=null
internal lateinit var camera: LinearLayout
internal lateinit var video: LinearLayout
internal lateinit var gallery: LinearLayout
internal lateinit var document: LinearLayout
internal lateinit var audio: LinearLayout
internal lateinit var location:LinearLayout
internal lateinit var sketch:LinearLayout
internal lateinit var header:LinearLayout
internal lateinit var completeLayout:LinearLayout
internal lateinit var percentageLayout:LinearLayout

internal lateinit var back:ImageView
private lateinit var userName:TextView
internal lateinit var jobCardListViewModel: JobCardListViewModel
/**
 * Assigned in onCreate; the companion functions and the top-level text senders post through it, so
 * they can only run after onCreate.
 */
lateinit var viewModel: TaskConversationViewModel

internal lateinit var startTimePicker:LinearLayout
internal lateinit var endTimePicker:LinearLayout
internal lateinit var starTimeText:TextView

/**
 * Moment in ms the latest upload started, set by uploadToServer; both upload callbacks log their
 * elapsed time against it, so the second stage's log covers both stages.
 */
private var startTime: Long = 0
private var punched = false
internal var currentPhotoUri: Uri? = null
/**
 * Which capture asked for camera permission: true for a photo, false for a video.
 * onRequestPermissionsResult replays that same tap once the permission is granted.
 */
internal var cameraClick=false
internal var currentPhotoPath: String? = null
private var photoFile: File? = null

internal val REQUEST_LOCATION_PERMISSION = 5234
private lateinit var files:LinearLayout
internal lateinit var startButton: LinearLayout
/**
 * Non-null only while an audio recording runs; toggleRecording tells a starting tap from a
 * stopping tap by it.
 */
internal var recorder: MediaRecorder? = null
/**
 * Path of the running or last recording in cacheDir; the stopping tap uploads this file.
 */
internal var outputFile: String? = null
internal lateinit var underJobDetailsLayout: LinearLayout
internal lateinit var topJobDetailsLayout: LinearLayout
internal lateinit var pauseToRestart: FrameLayout
internal lateinit var adminAssignLayout: FrameLayout
internal lateinit var selfAssignLayout: FrameLayout
internal lateinit var holdToResume: FrameLayout
internal lateinit var taskActionLayout: LinearLayout
internal lateinit var task_action_text: TextView
internal lateinit var upFingerIcon: ImageView
internal lateinit var downFingerIcon: ImageView
internal lateinit var adminUpFingerIcon: ImageView
internal lateinit var adminDownFingerIcon: ImageView
internal lateinit var adminAssignTaskButton: Button
internal lateinit var selfAssignTaskButton: Button
internal lateinit var pauseToRestartButton: Button
internal lateinit var holdToResumeButton: Button
internal lateinit var chatLayout: LinearLayout
internal lateinit var adminComplete: LinearLayout
internal lateinit var linearLayoutActionInfo: LinearLayout
private val DOCUMENT_MIME_TYPE = "*/*"

internal var selectedDateTime: Calendar = Calendar.getInstance()
/**
 * True until refreshActivitys makes its first full fetch; onCreate sets it back so each new screen
 * loads the whole conversation before switching to incremental fetches.
 */
internal var isFirstRun = true
/**
 * One Timer for the package; each screen schedules its own tick on it and onDestroy cancels only
 * that tick, so the Timer thread stays for the next screen.
 */
private val timer = Timer()
private val handler = Handler(Looper.getMainLooper())
/**
 * The word task_action_text shows, set by showStatus from STATUS_LABELS.
 */
internal var taskStatus: String = ""
lateinit var switchButton: SwitchCompat
var flag = false

/**
 * Backing list handed to MessagesAdapter; onCreate replaces it, so a new screen starts empty.
 */
private var taskConversations: MutableList<TaskConversationFiley> = mutableListOf()
/**
 * Latest multipart upload call started by uploadToServer.
 */
internal var uploadCall: Call<String>? = null
internal var messagesList: ArrayList<Message>? = null

/**
 * Marks a camera prompt this screen raised; onRequestPermissionsResult acts on
 * CAMERA_PERMISSION_CODE only while it is set and clears it, so each prompt is answered once.
 */
private var isCameraPermissionRequested = false

/** Status code -> the word task_action_text shows (the callbacks of this package set the same words). */
private val STATUS_LABELS = mapOf("" to "Start", "7" to "Started", "1" to "Hold", "2" to "Resume", "3" to "Paused",
    "4" to "Restart", "5" to "Completed", "9" to "Ended", "6" to "EOD submitted")
/** Statuses of a started activity that has not ended yet: its start time stays kept. */
private val ACTIVE_STATUSES = listOf("7", "1", "2", "3", "4")

/**
 * Retypes lastLocation as a task of Any? so the shared complete listeners take one type; the cast
 * is unchecked, and the companion handlers cast each result back to Location.
 */
@Suppress("UNCHECKED_CAST")
private fun lastLocationOf(client: FusedLocationProviderClient) = client.lastLocation as PlayTask<Any?>

/**
 * The conversation of one activity (task) of a job card, opened by TaskAdapter with its extras. The
 * top-level properties above are its state; the callback and listener classes of this package take each
 * status action from the device location through its taskStatus request and chat messages to the screen.
 */
class TaskConversationActivity : AppCompatActivity(), ChooseOptionDialogFragment.OptionSelectedListener {

    /** The top-level main-looper handler; ActivityRefreshTask reposts itself through it. */
    val handler: Handler get() = com.dalmeren.hm.activity.handler
    // Status code of this user's run of the activity, from the lastStatus extra at first and then
    // from each taskDetailsViewModel update; "" means never started, which showStatus uses for the
    // start and deassign buttons and the finger icons.
    var lastStatus = ""
    /** Set from getJobChecklistDetails: true when the job card has no checklist. */
    var isEmpty = false
    // Built on first access with TaskDetailsViewModelFactory; that first access is the observe
    // call in onCreate.
    val taskDetailsViewModel: TaskDetailsViewModel by ViewModelLazy(TaskDetailsViewModel::class, ViewModelStoreProducer(this),
        { TaskDetailsViewModelFactory(this) }, CreationExtrasProducer(null, this))

    // Filled in onCreate from MyPrefs and the intent extras; each falls back to 0 or "" when
    // absent.
    private var currentUserId = 0
    private var currentUserRole = ""
    private var projectId = 0
    // Kept as a string for the extras and the DataHelper keys; every post and status request
    // converts it with toInt, so it must hold a number.
    private var taskId = ""
    private var taskGiverId = 0
    private var taskName = ""
    private var jobCardNo = ""
    internal var isAssigned = false
    // The "TaskStartTimes" preferences, wrapped by dataHelper and also passed to
    // PunchClickListener for the start action.
    private lateinit var startTimes: SharedPreferences
    // The tick scheduled in onCreate, kept so onDestroy cancels this screen's tick alone.
    private var timerTask: TimerTask? = null
    // Posted 15 s after onCreate and removed in onDestroy; it reposts itself through handler.
    private val refreshTask = ActivityRefreshTask(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_conversation)
        // MyPrefs supplies who is using the screen; userName below reads the same file.
        val preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        currentUserId = preferences.getInt("currentUserId", 0)
        currentUserRole = preferences.getString("currentUserRole", "") ?: ""
        projectId = intent.getIntExtra("projectId", 0)
        taskId = intent.getStringExtra("activityTaskId") ?: ""
        // The giver id arrives as a string; a missing or non-numeric value becomes 0.
        taskGiverId = intent.getStringExtra("taskGiverId")?.toIntOrNull() ?: 0
        taskName = intent.getStringExtra("taskName") ?: ""
        jobCardNo = intent.getStringExtra("jobCardNo") ?: ""
        lastStatus = intent.getStringExtra("lastStatus") ?: ""
        // A first guess: assigned when the taskTakerId extra equals this user's id as text, e.g.
        // "42" for id 42. The taskDetails observer replaces it with the server's taker list.
        isAssigned = intent.getStringExtra("taskTakerId") == currentUserId.toString()

        // ViewModelLazy is read at once so the instances go into the top-level properties, where
        // companion functions and callback classes reach the same ones.
        viewModel = ViewModelLazy(TaskConversationViewModel::class, ViewModelStoreProducer(this), ViewModelFactoryProducer(this),
            CreationExtrasProducer(null, this)).value
        jobCardListViewModel = ViewModelLazy(JobCardListViewModel::class, ViewModelStoreProducer(this), ViewModelFactoryProducer(this),
            CreationExtrasProducer(null, this)).value
        // The location client and dataHelper are set before the timer starts, since each tick
        // reads a start time through dataHelper.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        startTimes = getSharedPreferences("TaskStartTimes", MODE_PRIVATE)
        dataHelper = DataHelper(startTimes)
        // Must come before everything below, which touches the top-level views.
        bindViews()

        userName.text = preferences.getString("currentUserName", "")
        taskGiverName.text = "Task giver: ${intent.getStringExtra("taskGiverName") ?: ""}"
        jobId.text = "Job card: $jobCardNo"
        jobIdChatUnder.text = jobCardNo
        activityId.text = "Activity: ${intent.getStringExtra("activityCode") ?: ""}"
        activityIdChatUnder.text = intent.getStringExtra("activityCode") ?: ""

        // A new list per screen, handed to MessagesAdapter; the observer below checks ids against
        // the adapter's own taskConversations.
        taskConversations = mutableListOf()
        messageAdapter = MessagesAdapter(currentUserId, this, taskConversations)
        messageRecyclerView.layoutManager = LinearLayoutManager(this)
        messageRecyclerView.adapter = messageAdapter
        // Only entries the list does not show yet are appended, so rows added by the upload callbacks stay.
        viewModel.taskConversations.observe(this) { list ->
            messageAdapter.appendData(list.filter { item -> messageAdapter.taskConversations.none { it.id == item.id } })
            // For example, with ids 1 and 2 shown and a fetch of 1, 2, 3, only 3 is appended and
            // the list scrolls to position 2. An empty adapter skips the scroll, where the
            // position would be -1.
            if (messageAdapter.itemCount > 0) messageRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }
        // Shows the progress bar while the view model reports loading.
        viewModel.isLoading.observe(this) { progressBar.visibility = if (it) View.VISIBLE else View.GONE }
        taskDetailsViewModel.taskDetails.observe(this) { details ->
            val activity = details?.listAllActivity?.find { it.taskId == taskId }
            // If the activity is missing from the reply, isAssigned keeps its value; otherwise the
            // taker list decides it, and a "completed" taskStatus forces code 5 so showStatus
            // treats the activity as done.
            if (activity != null) isAssigned = activity.listTaskTaker.any { it.userId == currentUserId.toString() }
            if (activity?.taskStatus == "completed") lastStatus = "5"
            showStatus()
        }
        // The start time is dropped once the user's activity is no longer started (ended, reported, completed).
        taskDetailsViewModel.lastStatus.observe(this) {
            lastStatus = it ?: ""
            // For example, "9" (ended) clears the stored start and the timer goes blank, while "3"
            // (paused) keeps it and the timer runs on from the first start.
            if (lastStatus !in ACTIVE_STATUSES) dataHelper.clearStartTime(taskId)
            showStatus()
        }

        setListeners()
        showStatus()
        // Both are top-level and may hold a previous screen's values, so they are reset before the
        // first refresh.
        isFirstRun = true
        isUploadInProgress = false
        // With isFirstRun just set, this is the full load of the conversation, shown with the
        // loading indicator.
        refreshActivitys(true)
        // Later refreshes begin 15 s on.
        handler.postDelayed(refreshTask, 15000)
        // Its result reaches the taskDetails and lastStatus observers above, which set isAssigned
        // and lastStatus and redraw.
        taskDetailsViewModel.fetchTasksForConversation(currentUserId.toString(), projectId.toString(), taskId)
        // Loads the job cards that isCheck and checkMachineMakeForProject read.
        jobCardListViewModel.fetchJobCards(currentUserId)
        // The tick runs on the Timer thread and only posts showElapsed to the main handler, since
        // views are changed on the main thread; it runs at once and then every 1000 ms.
        val tick = object : TimerTask() {
            override fun run() { handler.post { showElapsed() } }
        }
        timerTask = tick
        timer.scheduleAtFixedRate(tick, 0, 1000)
        // Location is asked for up front because every status action sends a fix; the answer is
        // not acted on here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION_PERMISSION)
        }
    }

    // Stops this screen's refresh loop and tick; a recording still running is released and not
    // sent.
    override fun onDestroy() {
        handler.removeCallbacks(refreshTask)
        timerTask?.cancel()
        recorder?.release()
        recorder = null
        super.onDestroy()
    }

    // Binds the layout's views into the top-level properties that showStatus, the listeners and
    // the callback classes of this package use.
    private fun bindViews() {
        progressBar = findViewById(R.id.progressBar)
        messageRecyclerView = findViewById(R.id.messageRecyclerView)
        sendButton = findViewById(R.id.sendButton)
        messageInputEditText = findViewById(R.id.messageInputEditText)
        attachmentLayout = findViewById(R.id.attachmentLayout)
        attachment = findViewById(R.id.attachment)
        pauseButton = findViewById(R.id.pauseButton)
        holdButton = findViewById(R.id.holdButton)
        completeButton = findViewById(R.id.completeButton)
        deassignButton = findViewById(R.id.deassignButton)
        endButton = findViewById(R.id.endButton)
        checkListButton = findViewById(R.id.checkListButton)
        parentLayout = findViewById(R.id.parentLayout)
        taskGiverName = findViewById(R.id.taskGiverName)
        jobId = findViewById(R.id.jobId)
        jobIdChatUnder = findViewById(R.id.jobIdChatUnder)
        activityId = findViewById(R.id.activityId)
        activityIdChatUnder = findViewById(R.id.activityIdChatUnder)
        timmerTextView = findViewById(R.id.timmerTextView)
        camera = findViewById(R.id.camera)
        video = findViewById(R.id.video)
        gallery = findViewById(R.id.gallery)
        document = findViewById(R.id.document)
        audio = findViewById(R.id.audio)
        location = findViewById(R.id.location)
        sketch = findViewById(R.id.sketch)
        header = findViewById(R.id.header)
        completeLayout = findViewById(R.id.completeLayout)
        percentageLayout = findViewById(R.id.percentageLayout)
        back = findViewById(R.id.back)
        userName = findViewById(R.id.userName)
        startTimePicker = findViewById(R.id.startTimePicker)
        endTimePicker = findViewById(R.id.endTimePicker)
        starTimeText = findViewById(R.id.starTimeText)
        files = findViewById(R.id.files)
        startButton = findViewById(R.id.startButton)
        underJobDetailsLayout = findViewById(R.id.underJobDetailsLayout)
        topJobDetailsLayout = findViewById(R.id.topJobDetailsLayout)
        pauseToRestart = findViewById(R.id.pauseToRestart)
        adminAssignLayout = findViewById(R.id.adminAssignLayout)
        selfAssignLayout = findViewById(R.id.selfAssignLayout)
        holdToResume = findViewById(R.id.holdToResume)
        taskActionLayout = findViewById(R.id.taskActionLayout)
        task_action_text = findViewById(R.id.task_action_text)
        upFingerIcon = findViewById(R.id.upFingerIcon)
        downFingerIcon = findViewById(R.id.downFingerIcon)
        adminUpFingerIcon = findViewById(R.id.adminUpFingerIcon)
        adminDownFingerIcon = findViewById(R.id.adminDownFingerIcon)
        adminAssignTaskButton = findViewById(R.id.adminAssignTaskButton)
        selfAssignTaskButton = findViewById(R.id.selfAssignTaskButton)
        pauseToRestartButton = findViewById(R.id.pauseToRestartButton)
        holdToResumeButton = findViewById(R.id.holdToResumeButton)
        chatLayout = findViewById(R.id.chatLayout)
        adminComplete = findViewById(R.id.adminComplete)
        linearLayoutActionInfo = findViewById(R.id.linearLayoutActionInfo)
        switchButton = findViewById(R.id.switchButton)
    }

    private fun setListeners() {
        back.setOnClickListener { finish() }
        // The status label and both finger icons share one toggle for the action info panel.
        val toggleActions = View.OnClickListener {
            linearLayoutActionInfo.visibility = if (linearLayoutActionInfo.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        task_action_text.setOnClickListener(toggleActions)
        upFingerIcon.setOnClickListener(toggleActions)
        downFingerIcon.setOnClickListener(toggleActions)
        // Each status button gets a TaskActionClickListener with its label and prompt;
        // onTaskActionClick picks the confirm path by label, so these labels must match the
        // strings there.
        fun action(label: String, message: String) = TaskActionClickListener(currentUserId, taskId, this, projectId, label, message)
        startButton.setOnClickListener(action("Start", "Start this activity?"))
        endButton.setOnClickListener(action("End", "End this activity?"))
        pauseButton.setOnClickListener(action("Pause", "Why are you pausing?"))
        holdButton.setOnClickListener(action("Hold", "Why is the activity on hold?"))
        deassignButton.setOnClickListener(action("Deassign", "Why are you leaving this activity?"))
        adminComplete.setOnClickListener(action("Complete", "Mark this activity completed?"))
        pauseToRestartButton.setOnClickListener(action("Restart", "Restart this activity?"))
        holdToResumeButton.setOnClickListener(action("Resume", "Resume this activity?"))
        // Opens the end-of-day report with the previous end time; its result under
        // EOD_REQUEST_CODE posts the report messages and refetches the details.
        completeButton.setOnClickListener {
            startActivityForResult(Intent(this, EodActivity::class.java).putExtra("projectId", projectId.toString())
                .putExtra("activityTaskId", taskId).putExtra("lastEndTime", intent.getStringExtra("lastEndTime") ?: ""), EOD_REQUEST_CODE)
        }
        checkListButton.setOnClickListener {
            // Built before the call so both outcomes report to the same handler.
            val checklistHandler = JobCardChecklistHandler(this, currentUserId)
            RetrofitClient.getInstance().getJobChecklistDetails(currentUserId, projectId).enqueue(object : Callback<List<ChecklistItem>> {
                override fun onResponse(call: Call<List<ChecklistItem>>, response: Response<List<ChecklistItem>>) {
                    // isEmpty is set before the handler runs, so the handler sees this reply; a
                    // failed call reports false and leaves isEmpty unchanged.
                    isEmpty = response.body().isNullOrEmpty()
                    checklistHandler(response.isSuccessful)
                }

                override fun onFailure(call: Call<List<ChecklistItem>>, t: Throwable) {
                    checklistHandler(false)
                }
            })
        }
        selfAssignTaskButton.setOnClickListener {
            // A self assignment: a one-user list with this user and type "self";
            // TaskAssignCallback takes the reply.
            val request = AssignTaskRequest(currentUserId.toString(), projectId.toString(), taskId, listOf(User(currentUserId.toString())), "self")
            RetrofitClient.getInstance().assignTask(request).enqueue(TaskAssignCallback(taskName, this))
        }
        adminAssignTaskButton.setOnClickListener {
            // The picked technicians come back under ADMIN_ASSIGN_REQUEST_CODE.
            startActivityForResult(Intent(this, AdminAssignTaskUserActivity::class.java).putExtra("fromId", currentUserId.toString())
                .putExtra("taskId", taskId).putExtra("projectId", projectId.toString()).putExtra("jobCode", jobCardNo)
                .putExtra("taskCode", intent.getStringExtra("activityCode")), ADMIN_ASSIGN_REQUEST_CODE)
        }

        sendButton.setOnClickListener {
            val text = messageInputEditText.text.toString().trim()
            // Whitespace-only input is not sent; MessageInputClearer is passed to postMessage as
            // the completion of the post.
            if (text.isNotEmpty()) viewModel.postMessage(this, text, "text", taskId.toInt(), taskGiverId, MessageInputClearer)
        }
        attachment.setOnClickListener {
            attachmentLayout.visibility = if (attachmentLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        camera.setOnClickListener {
            // Without permission nothing starts now; the recorded choice lets the granted
            // permission replay this tap.
            cameraClick = true
            // Without EXTRA_OUTPUT the camera app returns only a thumbnail Bitmap in the "data"
            // extra, which onActivityResult saves and uploads.
            if (hasCameraPermission()) startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE)
        }
        video.setOnClickListener {
            cameraClick = false
            if (hasCameraPermission()) startActivityForResult(Intent(MediaStore.ACTION_VIDEO_CAPTURE), VIDEO_CAPTURE_REQUEST_CODE)
        }
        gallery.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), VIDEO_SELECT_REQUEST_CODE)
        }
        document.setOnClickListener {
            // Any MIME type from an openable source; the result goes to viewModel.uploadFile
            // rather than the two-stage multipart path.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(DOCUMENT_MIME_TYPE).addCategory(Intent.CATEGORY_OPENABLE),
                DOCUMENT_PICK_REQUEST_CODE)
        }
        audio.setOnClickListener { toggleRecording() }
        // The place chosen on the map comes back under REQUEST_MAP_LOCATION and is posted as a
        // "map" message.
        location.setOnClickListener { startActivityForResult(Intent(this, MapsActivity::class.java), REQUEST_MAP_LOCATION) }
        // The choice comes back through onOptionSelected, which this activity implements.
        sketch.setOnClickListener { ChooseOptionDialogFragment().show(supportFragmentManager, "chooseOption") }
    }

    /**
     * Which controls the status shows: assign for those not on the task, else the actions that status
     * allows; complete for every role but "User".
     */
    internal fun showStatus() {
        fun shown(visible: Boolean) = if (visible) View.VISIBLE else View.GONE
        val admin = currentUserRole != "User"
        // running means assigned with a started status; e.g. assigned with lastStatus "3" shows
        // pause, hold, end, checklist and pauseToRestart but hides the chat.
        val running = isAssigned && lastStatus in ACTIVE_STATUSES
        selfAssignLayout.visibility = shown(!isAssigned)
        adminAssignLayout.visibility = shown(!isAssigned && admin)
        taskActionLayout.visibility = shown(isAssigned || admin)
        // A code missing from STATUS_LABELS is shown as it is.
        taskStatus = STATUS_LABELS[lastStatus] ?: lastStatus
        task_action_text.text = taskStatus
        // Start is offered before any start ("") and again after an end-of-day report ("6");
        // deassign is offered only before any start.
        startButton.visibility = shown(isAssigned && (lastStatus == "" || lastStatus == "6"))
        deassignButton.visibility = shown(isAssigned && lastStatus == "")
        pauseButton.visibility = shown(running)
        holdButton.visibility = shown(running)
        endButton.visibility = shown(running)
        checkListButton.visibility = shown(running)
        // The end-of-day button appears only after the activity has ended ("9").
        completeButton.visibility = shown(isAssigned && lastStatus == "9")
        // Shown for any role but "User", assigned or not, until the status is "5".
        adminComplete.visibility = shown(admin && lastStatus != "5")
        holdToResume.visibility = shown(isAssigned && lastStatus == "1")
        pauseToRestart.visibility = shown(isAssigned && lastStatus == "3")
        upFingerIcon.visibility = shown(lastStatus == "")
        downFingerIcon.visibility = shown(lastStatus != "")
        // Hidden while on hold or paused, and always for an activity named "Travel Time".
        chatLayout.visibility = shown(isAssigned && lastStatus != "1" && lastStatus != "3" && taskName != "Travel Time")
    }

    /** The time since the activity started, kept by DataHelper across restarts of the screen. */
    private fun showElapsed() {
        val start = dataHelper.startTime(taskId)
        // For example, a start 3725 s ago shows "1:02:05"; a missing start (0) or a status outside
        // ACTIVE_STATUSES shows nothing.
        timmerTextView.text = if (start > 0 && lastStatus in ACTIVE_STATUSES) {
            DateUtils.formatElapsedTime((System.currentTimeMillis() - start) / 1000)
        } else ""
    }

    /** True once this job card's checklist has been sent (its isChecklist is "1"). */
    fun isCheck(): Boolean = jobCardListViewModel.getJobCardByProjectName(jobCardNo)?.isChecklist == "1"

    /** Opens the checklist of this job card once its machine make is known. */
    fun checkMachineMakeForProject(jobCards: List<JobCardDataItem>) {
        // Looks for a project whose name equals the job card number across every job card's
        // projects, and the first match wins. No match, or an empty machine make, stops with a
        // toast.
        val project = jobCards.flatMap { it.listAllProject }.find { it.projectName == jobCardNo }
        if (project == null || project.machineMake.isEmpty()) {
            Toast.makeText(this, "Machine make not available for this job card", Toast.LENGTH_SHORT).show()
            return
        }
        // The checklist's result comes back under CHECK_LIST_REQUEST_CODE, which refetches the job
        // cards.
        startActivityForResult(Intent(this, CheckListActivity::class.java).putExtra("jobCode", jobCardNo)
            .putExtra("jobId", projectId.toString()).putExtra("taskId", taskId), CHECK_LIST_REQUEST_CODE)
    }

    /** The first run loads the whole conversation, later runs only what came after the newest message shown. */
    fun refreshActivitys(isLoading: Boolean) {
        // isFirstRun is cleared here, so only the first call after onCreate loads everything.
        if (isFirstRun) {
            isFirstRun = false
            viewModel.fetchTaskConversations(currentUserId, taskId.toInt(), isLoading)
        } else {
            // The adapter's newest message time is the lower bound of this fetch.
            viewModel.fetchTaskConversation(currentUserId, taskId.toInt(), isLoading, messageAdapter.getLastMessageTime())
        }
    }

    // First address line of the first Geocoder match, looked up while the calling thread waits; no
    // match, a null list or an IOException all give "Unknown address".
    fun getAddressFromLocation(latitude: Double, longitude: Double): String = try {
        Geocoder(this, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull()?.getAddressLine(0) ?: "Unknown address"
    } catch (e: IOException) {
        "Unknown address"
    }

    /** A one-shot location request whose fix goes to callback. */
    fun requestLocation(callback: LocationCallback) {
        // PRIORITY_HIGH_ACCURACY with a 1000 ms interval, capped at one update; the fix is
        // delivered on the main looper, so the callbacks may touch views.
        fusedLocationClient.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).setMaxUpdates(1).build(),
            callback, Looper.getMainLooper())
    }

    // Three lines, e.g. "Latitude: 12.5\nLongitude: 77.1\nAddress: ...", the same shape
    // onActivityResult builds for a map pick.
    private fun locationText(location: Location): String {
        val address = getAddressFromLocation(location.latitude, location.longitude)
        return "Latitude: ${location.latitude}\nLongitude: ${location.longitude}\nAddress: $address"
    }

    // Status requests, each with the device location.

    fun processLocation(location: Location, currentUserId: Int, jobId: Int, taskId: Int, currentTime: String) {
        // Punch in: status 7 with the coordinates as text and the address; PunchInStatusCallback
        // receives the request and the ids.
        val request = TaskStatusRequestForPunching(Froms(currentUserId), Project(jobId), Tasks(taskId), 7, currentTime,
            location.latitude.toString(), location.longitude.toString(), getAddressFromLocation(location.latitude, location.longitude))
        RetrofitClient.getInstance().sendTaskStatusForPunching(request).enqueue(PunchInStatusCallback(request, this, currentUserId, jobId, taskId))
    }

    fun processLocationOut(location: Location, currentUserId: Int, jobId: Int, taskId: Int, currentTime: String) {
        // End: status 9, sent in the request type that also carries the pause name;
        // ProcessLocationOutCallback takes the reply.
        val request = TaskStatusRequestPause(Froms(currentUserId), Project(jobId), Tasks(taskId), 9, currentTime,
            location.latitude.toString(), location.longitude.toString(), getAddressFromLocation(location.latitude, location.longitude))
        RetrofitClient.getInstance().sendTaskStatusPause(request).enqueue(ProcessLocationOutCallback(request, this, currentUserId, jobId, taskId))
    }

    fun processLocationForPause(location: Location, currentUserId: Int, jobId: Int, taskId: Int, currentTime: String, remarks: String) {
        // Pause: status 3 with the user's remarks.
        val request = TaskStatusRequest(Froms(currentUserId), Project(jobId), Tasks(taskId), 3, currentTime, remarks,
            location.latitude.toString(), location.longitude.toString(), getAddressFromLocation(location.latitude, location.longitude))
        RetrofitClient.getInstance().sendTaskStatus(request).enqueue(ProcessLocationForPauseCallback(request, this))
    }

    fun processLocationForRestart(location: Location, currentUserId: Int, jobId: Int, taskId: Int, currentTime: String, taskName: String) {
        // Restart shares the resume request with status 4; the task id goes as text because
        // sendResume takes a string.
        sendResume(location, 4, currentUserId, jobId, taskId.toString(), currentTime, taskName)
    }

    /** Resume (2) and restart (4) send the same request; each has its own reply callback. */
    private fun sendResume(location: Location?, status: Int, currentUserId: Int, jobId: Int, taskId: String, currentTime: String, taskName: String) {
        // A null fix, which a device with no last known location gives, stops here with a toast
        // and sends nothing.
        if (location == null) {
            Toast.makeText(this, "Unable to get location. Please try again later.", Toast.LENGTH_SHORT).show()
            return
        }
        val request = TaskStatusRequestForResume(Froms(currentUserId), Project(jobId), Tasks(taskId.toInt()), status, currentTime,
            location.latitude.toString(), location.longitude.toString(), getAddressFromLocation(location.latitude, location.longitude))
        val call = RetrofitClient.getInstance().sendTaskStatusForResume(request)
        // Status 2 replies go to ResumeResponseCallback, and every other status to
        // ProcessLocationForRestartCallback.
        if (status == 2) call.enqueue(ResumeResponseCallback(request, taskName, this))
        else call.enqueue(ProcessLocationForRestartCallback(request, taskName, this))
    }

    /** Pause, hold, deassign and complete, confirmed in the action sheet (with remarks where they take them). */
    private fun runTaskAction(label: String, currentUserId: Int, jobId: Int, taskId: String, remarks: String) {
        // One time for the status request, taken at confirm, before any fix arrives.
        val currentTime = viewModel.getCurrentTime()
        // Labels match those set in setListeners; any other label does nothing. Hold reacts only
        // to a successful lookup, so a failed one sends nothing.
        when (label) {
            "Pause" -> {
                // The status request uses the last known fix, falling back in onLocationSend to a
                // fresh one. sendMultipleTextPause requests its own fresh fix for the messages, so
                // the two may carry different positions.
                lastLocationOf(fusedLocationClient).addOnCompleteListener(
                    LocationSendListener(this, currentUserId, jobId, taskId, currentTime, remarks, fusedLocationClient))
                sendMultipleTextPause(this, "text", remarks, ProcessLocationForPauseUiAction)
            }
            "Hold" -> fusedLocationClient.lastLocation.addOnSuccessListener(HoldLocationHandler(currentUserId, jobId, taskId, currentTime, remarks, this))
            "Deassign" -> {
                // The user's name from MyPrefs goes into the "deassigned by" message.
                val currentUserName = getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("currentUserName", "") ?: ""
                // DeassignRequestAction becomes the callback that onLocationFetchComplete hands to
                // processLocationForDeassign with the fix.
                lastLocationOf(fusedLocationClient).addOnCompleteListener(LocationFetchCompleteListener(this, this, "text", remarks, currentUserName,
                    DeassignRequestAction(currentUserId, jobId, taskId, remarks, this), fusedLocationClient))
            }
            "Complete" -> {
                // Complete needs no location: status 5 alone.
                val request = TaskStatusRequestStart(Froms(currentUserId), Project(jobId), Tasks(taskId.toInt()), 5)
                RetrofitClient.getInstance().sendTaskStatusStart(request).enqueue(SendTaskStatusCompleteCallback(request, this, currentUserId, jobId, taskId))
                val name = getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("currentUserName", "") ?: ""
                // The two texts go out one after another, starting at index 0.
                sendMultipleTextCompleteSendTextRecursively(listOf("Activity completed", "Completed by $name"), this, taskId.toInt(), taskGiverId, this, 0)
            }
        }
    }

    // Chat messages that go with each action: the location ("map") first, then the texts one after another.

    private fun postWithLocation(context: Context, location: Location, fileType: String, texts: List<String>) {
        // texts must not be empty, since texts[0] is read.
        val task = taskId.toInt()
        // The map message goes first; only from its completion are the texts posted, texts[0] here
        // and the later ones through NextTextSender, so the chat order matches the list.
        viewModel.postMessage(context, locationText(location), "map", task, taskGiverId) {
            viewModel.postMessage(context, texts[0], fileType, task, taskGiverId, NextTextSender(0, texts, context, task, taskGiverId, this))
        }
    }

    // Shares its name with the punch-in status request, but takes a Context first: this one posts
    // only the start messages.
    fun processLocation(context: Context, location: Location, taskId: Int, taskGiverId: Int) {
        viewModel.postMessage(context, locationText(location), "map", taskId, taskGiverId) {
            // The start time text is taken when the map post completes, not when the user
            // confirmed.
            processLocationPunchInSendTextRecursively(listOf("Activity started", "Start time: ${viewModel.getCurrentTime()}"),
                context, taskId, taskGiverId, this, 0)
        }
    }

    // End messages: the map, "Activity ended", then the end time taken when the map post
    // completes.
    fun processLocationEndTime(context: Context, location: Location, taskId: Int, taskGiverId: Int) {
        viewModel.postMessage(context, locationText(location), "map", taskId, taskGiverId) {
            processLocationEndTimeSendTextRecursively(listOf("Activity ended", "End time: ${viewModel.getCurrentTime()}"),
                context, taskId, taskGiverId, this, 0)
        }
    }

    fun processLocationForHold(context: Context, location: Location, fileType: String, remarks: String, callback: () -> Unit) {
        postWithLocation(context, location, fileType, listOf("Activity on hold", "Remarks: $remarks"))
        // The action is built with callback and run at once, while the posts are still on their
        // way.
        ProcessLocationForHoldAction(callback)()
    }

    fun processLocationForPause(context: Context, location: Location, fileType: String, remarks: String, callback: () -> Unit) {
        postWithLocation(context, location, fileType, listOf("Activity paused", "Remarks: $remarks"))
        ProcessLocationForPauseAction(callback)()
    }

    fun processLocationForDeassign(context: Context, location: Location, fileType: String, remarks: String, currentUserName: String,
                                   callback: (() -> Unit)?) {
        postWithLocation(context, location, fileType, listOf("Activity deassigned by $currentUserName", "Remarks: $remarks"))
        // callback may be null here and is handed to ProcessLocationForDeassignAction as it is.
        ProcessLocationForDeassignAction(callback)()
    }

    // One-text runs for resume, restart and the end-of-day report.
    fun processLocationForResumed(context: Context, location: Location, fileType: String) =
        postWithLocation(context, location, fileType, listOf("Activity resumed"))

    fun processLocationForRestarted(context: Context, location: Location, fileType: String) =
        postWithLocation(context, location, fileType, listOf("Activity restarted"))

    fun processLocationForEod(context: Context, location: Location, fileType: String) =
        postWithLocation(context, location, fileType, listOf("End of day report submitted"))

    fun sendMultipleTextHold(context: Context, fileType: String, remarks: String, callback: () -> Unit) {
        // Asks for a fresh fix for the hold messages; the callback goes in wrapped by
        // SendMultipleTextHoldVisibility.
        requestLocation(SendMultipleTextHoldLocationCallback(fusedLocationClient, this, context, fileType, remarks,
            SendMultipleTextHoldVisibility(callback)))
    }

    private fun sendMultipleTextPause(context: Context, fileType: String, remarks: String, callback: () -> Unit) {
        // Pause messages from a fresh fix; the callback is passed unwrapped.
        requestLocation(SendMultipleTextPauseLocationCallback(fusedLocationClient, this, context, fileType, remarks, callback))
    }

    // Attachments: files go to uploadMultiMediaFiles, then the stored name to taskConversationEntry.

    private fun hasCameraPermission(): Boolean {
        // When missing, the prompt is raised and false returned; the tap is replayed from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) return true
        isCameraPermissionRequested = true
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE)
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Acts only on a prompt this screen raised, then clears the mark.
        if (requestCode == CAMERA_PERMISSION_CODE && isCameraPermissionRequested) {
            isCameraPermissionRequested = false
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // performClick runs the same listener, which now passes the permission check and
                // opens the capture.
                if (cameraClick) camera.performClick() else video.performClick()
            } else {
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** The first tap records, the next one stops and sends the recording. */
    private fun toggleRecording() {
        try {
            if (recorder == null) {
                // A new file per recording in cacheDir, named with the current time in ms.
                outputFile = File(cacheDir, "AUDIO_${System.currentTimeMillis()}.3gp").absolutePath
                // The setters go in the order MediaRecorder requires: source, output format,
                // encoder, file, then prepare and start.
                recorder = MediaRecorder().apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                    setOutputFile(outputFile)
                    prepare()
                    start()
                }
                Toast.makeText(this, "Recording... tap Audio again to send", Toast.LENGTH_SHORT).show()
            } else {
                // Stopped and released before the upload so the next tap starts a new recording;
                // the file goes through uploadFile like a picked document.
                recorder?.stop()
                recorder?.release()
                recorder = null
                viewModel.uploadFile(this, Uri.fromFile(File(outputFile!!)), taskId.toInt(), taskGiverId, true)
            }
        } catch (e: Exception) {
            // Any failure in setup or stop drops the recorder so the next tap starts again; a
            // recording whose stop failed is not sent.
            recorder?.release()
            recorder = null
            Toast.makeText(this, "Recording failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionSelected(option: String) {
        // Both choices return to onActivityResult: a sketch under SKETCH_REQUEST_CODE with a file
        // path, an image under PICK_IMAGE_REQUEST with a content URI.
        if (option == ChooseOptionDialogFragment.OPTION_SKETCH) {
            startActivityForResult(Intent(this, SketchDrawActivityForChat::class.java), SKETCH_REQUEST_CODE)
        } else {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST)
        }
    }

    // Content URIs cannot be read as files, so the stream is copied into cacheDir with the given
    // extension; when the resolver gives no stream, the File is returned with nothing written.
    private fun copyToCache(uri: Uri, extension: String): File {
        val file = File(cacheDir, "upload_${System.currentTimeMillis()}.$extension")
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    // First stage of a photo or video upload; the reply brings the stored name to uploadImageToAPI
    // or uploadVideoToAPIs.
    private fun uploadToServer(file: File, type: String) {
        isUploadInProgress = true
        progressBar.visibility = View.VISIBLE
        // Set here so both upload stages are timed from the start of this one.
        startTime = System.currentTimeMillis()
        val body = file.asRequestBody((if (type == "video") "video/*" else "image/*").toMediaTypeOrNull())
        uploadCall = RetrofitClient.getInstance().uploadFile(MultipartBody.Part.createFormData("file", file.name, body))
        uploadCall?.enqueue(TaskConversationActivityUploadImageToServerCallback(startTime, type, this, this))
    }

    /** Second stage of an image upload: the stored file name goes into the conversation. */
    fun uploadImageToAPI(context: Context, fileName: String) {
        val createdDate = viewModel.getCurrentTime()
        // A random id sent with the entry and given to the callback, which puts it on the rows it
        // adds.
        val signalId = UUID.randomUUID().toString()
        // The extension after the last dot of the stored name, or "jpg" when there is no dot; e.g.
        // "a.png" gives "png".
        val file = TaskConversationFiles("", "", "image", fileName.substringAfterLast('.', "jpg"), fileName)
        // The created time followed by four random digits, zero padded (7 gives "0007"); Locale.US
        // keeps the digits ASCII.
        val parentId = createdDate + String.format(Locale.US, "%04d", SecureRandom().nextInt(10000))
        val data = TaskConversation(createdDate, Fromss(currentUserId), listOf(file), parentId, "taskConversation", signalId,
            Task(taskId.toInt()), Tos(taskGiverId))
        progressBar.visibility = View.VISIBLE
        RetrofitClient.getInstance().taskConversations(data)
            .enqueue(TaskConversationActivityUploadImageToAPICallback(startTime, context, createdDate, currentUserId, signalId))
    }

    /** Second stage of a video upload. */
    fun uploadVideoToAPIs(context: Context, fileName: String) {
        viewModel.uploadVideo(context, fileName, taskId.toInt(), taskGiverId, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result is dropped for every request code.
        if (resultCode != RESULT_OK) return
        val uri = data?.data
        when (requestCode) {
            // The camera thumbnail is saved as JPEG at quality 90 in cacheDir; with no Bitmap in
            // the extras, nothing is uploaded.
            CAMERA_REQUEST_CODE -> (data?.extras?.get("data") as? Bitmap)?.let { bitmap ->
                val file = File(cacheDir, "IMG_${System.currentTimeMillis()}.jpg")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                photoFile = file
                currentPhotoPath = file.absolutePath
                uploadToServer(file, "image")
            }
            // A picked image is copied to cache as .jpg whatever its real format.
            PICK_IMAGE_REQUEST -> uri?.let { uploadToServer(copyToCache(it, "jpg"), "image") }
            // The sketch screen returns the path of a file it wrote, which is uploaded as it is.
            SKETCH_REQUEST_CODE -> data?.getStringExtra("filePath")?.let { uploadToServer(File(it), "image") }
            // A captured or picked video is copied to cache as .mp4 and goes through the two-stage
            // upload.
            VIDEO_CAPTURE_REQUEST_CODE, VIDEO_SELECT_REQUEST_CODE -> uri?.let { uploadToServer(copyToCache(it, "mp4"), "video") }
            // Picked documents skip the two-stage path and go to the view model's uploadFile.
            DOCUMENT_PICK_REQUEST_CODE -> uri?.let { viewModel.uploadFile(this, it, taskId.toInt(), taskGiverId, true) }
            REQUEST_MAP_LOCATION -> {
                // Missing coordinates read as 0.0 and a missing address as empty; the text has the
                // shape of locationText.
                val text = "Latitude: ${data?.getDoubleExtra("latitude", 0.0)}\nLongitude: ${data?.getDoubleExtra("longitude", 0.0)}\n" +
                    "Address: ${data?.getStringExtra("address") ?: ""}"
                viewModel.postMessage(this, text, "map", taskId.toInt(), taskGiverId)
            }
            ADMIN_ASSIGN_REQUEST_CODE -> {
                val names = data?.getStringExtra("selectedTechnicianNames") ?: ""
                // The picked names are posted as an "assigntask" message, then the details are
                // refetched so isAssigned and the buttons follow the new takers.
                viewModel.postMessage(this, "Assigned to: $names", "assigntask", taskId.toInt(), taskGiverId)
                taskDetailsViewModel.fetchTasksForConversation(currentUserId.toString(), projectId.toString(), taskId)
            }
            EOD_REQUEST_CODE -> {
                // The report's result message is shown, the end-of-day messages wait for a fresh
                // fix, and the details are refetched for the new status.
                Toast.makeText(this, data?.getStringExtra("result_message") ?: "", Toast.LENGTH_SHORT).show()
                requestLocation(SendMultipleTextEodLocationCallback(fusedLocationClient, this, this, "text"))
                taskDetailsViewModel.fetchTasksForConversation(currentUserId.toString(), projectId.toString(), taskId)
            }
            CHECK_LIST_REQUEST_CODE -> {
                Toast.makeText(this, data?.getStringExtra("result_message") ?: "", Toast.LENGTH_SHORT).show()
                // Refetched so isCheck sees the checklist's new state.
                jobCardListViewModel.fetchJobCards(currentUserId)
            }
        }
    }

    companion object {
        /**
         * Posts texts[index] with a NextTextSender built from the same index and list as its
         * completion; an index at or past the end sends nothing, so an empty list is a no-op.
         */
        fun sendTextRecursively(texts: List<String>, context: Context, task_id: Int, taskGiverId: Int,
                                activity: TaskConversationActivity, index: Int) {
            if (index < texts.size) {
                viewModel.postMessage(context, texts[index], "text", task_id, taskGiverId,
                    NextTextSender(index, texts, context, task_id, taskGiverId, activity))
            }
        }

        /** An action button: its confirmation sheet, with a remarks field for pause, hold and deassign. */
        fun onTaskActionClick(currentUserId: Int, taskId: String, activity: TaskConversationActivity, jobId: Int, label: String, message: String,
                              view: View) {
            // The Ref lets listeners built before the dialog dismiss it; the dialog is assigned at
            // the end, before any tap can reach them.
            val ref = Ref.ObjectRef<BottomSheetDialog>()
            val sheet = LayoutInflater.from(view.context).inflate(R.layout.bottom_sheet_task_action, null)
            sheet.findViewById<TextView>(R.id.sheet_message).text = message
            val remarks = sheet.findViewById<EditText>(R.id.sheet_remarks)
            // The remarks field shows only for the actions that send remarks.
            remarks.visibility = if (label in listOf("Pause", "Hold", "Deassign")) View.VISIBLE else View.GONE
            val confirm = sheet.findViewById<Button>(R.id.sheet_confirm)
            confirm.text = label
            when (label) {
                "Start" -> confirm.setOnClickListener(PunchClickListener(activity.startTimes, activity, currentUserId, taskId, ref, jobId, activity.taskName))
                "End", "Restart", "Resume" -> confirm.setOnClickListener(LocationClickListener(activity, currentUserId, jobId, taskId, label, ref, activity.taskName))
                else -> confirm.setOnClickListener {
                    // For pause, hold, deassign and complete: the sheet closes, then runTaskAction
                    // runs with the trimmed remarks, which may be empty.
                    ref.element.dismiss()
                    activity.runTaskAction(label, currentUserId, jobId, taskId, remarks.text.toString().trim())
                }
            }
            // Built and shown last, after every view in the sheet is set.
            ref.element = BottomSheetDialog(activity).apply {
                setContentView(sheet)
                show()
            }
        }

        /** Start (punch in): keeps the start time, sends status 7 and the start messages, each with the location. */
        fun onPunchClick(preferences: SharedPreferences, activity: TaskConversationActivity, currentUserId: Int, taskId: String,
                         ref: Ref.ObjectRef<BottomSheetDialog>, jobId: Int, taskName: String, view: View) {
            ref.element.dismiss()
            // The start is stored under taskId before the server answers, so the timer counts at
            // once.
            DataHelper(preferences).setStartTime(taskId, System.currentTimeMillis())
            // The status request takes the last known fix, falling back to a fresh one in
            // onLocationFetched.
            lastLocationOf(fusedLocationClient).addOnCompleteListener(
                LocationFetchListener(activity, currentUserId, jobId, taskId, viewModel.getCurrentTime(), fusedLocationClient))
            // The start messages wait for a separate fresh fix.
            activity.requestLocation(SendMultipleTextsLocationCallback(fusedLocationClient, activity, view.context))
            // The chat opens on start, except for an activity named "Travel Time".
            chatLayout.visibility = if (taskName == "Travel Time") View.GONE else View.VISIBLE
        }

        /** End (9), restart (4) or resume (2), by label; taskName is what their replies need. */
        fun onLocationClick(activity: TaskConversationActivity, currentUserId: Int, jobId: Int, taskId: String, label: String,
                            ref: Ref.ObjectRef<BottomSheetDialog>, taskName: String, view: View) {
            ref.element.dismiss()
            // Taken at confirm for the status requests below.
            val currentTime = viewModel.getCurrentTime()
            when (label) {
                "End" -> {
                    // End: the status request uses the last known fix, else a fresh one from
                    // onLocationRetry; the end messages wait for their own fresh fix.
                    lastLocationOf(fusedLocationClient).addOnCompleteListener(
                        LocationRetryListener(activity, currentUserId, jobId, taskId, currentTime, fusedLocationClient))
                    activity.requestLocation(SendMultipleTextEndTimeLocationCallback(fusedLocationClient, activity, view.context))
                }
                "Restart" -> {
                    // Restart follows the same split, through onLocationStatus.
                    lastLocationOf(fusedLocationClient).addOnCompleteListener(
                        LocationStatusListener(activity, currentUserId, jobId, taskId, currentTime, taskName, fusedLocationClient))
                    activity.requestLocation(SendMultipleTextRestartedLocationCallback(fusedLocationClient, activity, view.context, "text"))
                }
                "Resume" -> {
                    // Resume reacts only to a successful lookup; a null fix is met by sendResume's
                    // toast.
                    fusedLocationClient.lastLocation.addOnSuccessListener { activity.sendResume(it, 2, currentUserId, jobId, taskId, currentTime, taskName) }
                    activity.requestLocation(SendMultipleTextResumedLocationCallback(fusedLocationClient, activity, view.context, "text"))
                }
            }
        }

        /** Punch in: the last known fix, or else one fresh fix through SendTaskPunchedLocationCallback. */
        fun onLocationFetched(activity: TaskConversationActivity, currentUserId: Int, jobId: Int, taskId: String, currentTime: String,
                              client: FusedLocationProviderClient, task: PlayTask<Any?>) {
            // task.result is read only on success, since reading a failed task's result throws; a
            // null last location also falls back to a fresh fix.
            val location = if (task.isSuccessful) task.result as Location? else null
            if (location != null) activity.processLocation(location, currentUserId, jobId, taskId.toInt(), currentTime)
            else activity.requestLocation(SendTaskPunchedLocationCallback(client, activity, currentUserId, jobId, taskId, currentTime))
        }

        /** Punch out (end): the last known fix, or else one fresh fix through SendTaskPunchedOutLocationCallback. */
        fun onLocationRetry(activity: TaskConversationActivity, currentUserId: Int, jobId: Int, taskId: String, currentTime: String,
                            client: FusedLocationProviderClient, task: PlayTask<Any?>) {
            val location = if (task.isSuccessful) task.result as Location? else null
            if (location != null) activity.processLocationOut(location, currentUserId, jobId, taskId.toInt(), currentTime)
            else activity.requestLocation(SendTaskPunchedOutLocationCallback(client, activity, currentUserId, jobId, taskId, currentTime))
        }

        /** Pause with its remarks. */
        fun onLocationSend(activity: TaskConversationActivity, currentUserId: Int, jobId: Int, taskId: String, currentTime: String, remarks: String,
                           client: FusedLocationProviderClient, task: PlayTask<Any?>) {
            // The remarks travel with the fallback too, in PauseLocationCallback.
            val location = if (task.isSuccessful) task.result as Location? else null
            if (location != null) activity.processLocationForPause(location, currentUserId, jobId, taskId.toInt(), currentTime, remarks)
            else activity.requestLocation(PauseLocationCallback(client, activity, currentUserId, jobId, taskId, currentTime, remarks))
        }

        /** Restart with the task name. */
        fun onLocationStatus(activity: TaskConversationActivity, currentUserId: Int, jobId: Int, taskId: String, currentTime: String, taskName: String,
                             client: FusedLocationProviderClient, task: PlayTask<Any?>) {
            // taskName travels with the fallback, in RestartLocationCallback.
            val location = if (task.isSuccessful) task.result as Location? else null
            if (location != null) activity.processLocationForRestart(location, currentUserId, jobId, taskId.toInt(), currentTime, taskName)
            else activity.requestLocation(RestartLocationCallback(client, activity, currentUserId, jobId, taskId, currentTime, taskName))
        }

        /** Deassign messages with the remarks and who deassigns; callback then sends the request. */
        fun onLocationFetchComplete(activity: TaskConversationActivity, context: Context, fileType: String, remarks: String, currentUserName: String,
                                    callback: () -> Unit, client: FusedLocationProviderClient, task: PlayTask<Any?>) {
            // Without a fix, the deassign messages and the callback wait for a fresh fix in
            // SendMultipleTextDeassignLocationCallback.
            val location = if (task.isSuccessful) task.result as Location? else null
            if (location != null) activity.processLocationForDeassign(context, location, fileType, remarks, currentUserName, callback)
            else activity.requestLocation(SendMultipleTextDeassignLocationCallback(client, activity, context, fileType, remarks, currentUserName, callback))
        }
    }
}

/**
 * Same chain as sendTextRecursively for the start messages, with
 * ProcessLocationPunchInSendTextRecursively as each post's completion; an index at or past the end
 * stops it.
 */
fun processLocationPunchInSendTextRecursively(texts: List<String>, context: Context, taskId: Int, taskGiverId: Int,
                                              activity: TaskConversationActivity, index: Int) {
    if (index < texts.size) {
        viewModel.postMessage(context, texts[index], "text", taskId, taskGiverId,
            ProcessLocationPunchInSendTextRecursively(index, texts, context, taskId, taskGiverId, activity))
    }
}

/**
 * The same chain for the end messages, with ProcessLocationEndTimeSendTextRecursively as the
 * completion.
 */
fun processLocationEndTimeSendTextRecursively(texts: List<String>, context: Context, taskId: Int, taskGiverId: Int,
                                              activity: TaskConversationActivity, index: Int) {
    if (index < texts.size) {
        viewModel.postMessage(context, texts[index], "text", taskId, taskGiverId,
            ProcessLocationEndTimeSendTextRecursively(index, texts, context, taskId, taskGiverId, activity))
    }
}

/**
 * The same chain for the completion messages, with SendMultipleTextCompleteSendTextRecursively as
 * the completion.
 */
fun sendMultipleTextCompleteSendTextRecursively(texts: List<String>, context: Context, taskId: Int, taskGiverId: Int,
                                                activity: TaskConversationActivity, index: Int) {
    if (index < texts.size) {
        viewModel.postMessage(context, texts[index], "text", taskId, taskGiverId,
            SendMultipleTextCompleteSendTextRecursively(index, texts, context, taskId, taskGiverId, activity))
    }
}
