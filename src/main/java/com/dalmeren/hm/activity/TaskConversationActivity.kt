package com.dalmeren.hm.activity

import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.dalmeren.hm.adapter.MessagesAdapter
import com.dalmeren.hm.model.Message
import com.dalmeren.hm.model.TaskConversationFiley
import com.dalmeren.hm.utils.DataHelper
import com.dalmeren.hm.viewmodel.JobCardListViewModel
import com.dalmeren.hm.viewmodel.TaskConversationViewModel
import com.google.android.gms.location.FusedLocationProviderClient

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Timer

import retrofit2.Call

/**
 * Request and permission codes must stay distinct from one another, since a result or permission
 * reply carries only this number to tell which request it answers.
 */
const val PERCENTAGE_REQUEST_CODE = 1007
const val WRITE_REQUEST_CODE = 1022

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
 * These are top-level properties, so one copy exists per process, shared by every instance of the
 * activity and read directly by the upload callbacks in this package. Reading a lateinit before it
 * is assigned throws UninitializedPropertyAccessException.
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
 * The server upload callback sets this back to false on success, on HTTP error and on network
 * failure alike.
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
lateinit var viewModel: TaskConversationViewModel

internal lateinit var startTimePicker:LinearLayout
internal lateinit var endTimePicker:LinearLayout
internal lateinit var starTimeText:TextView

private var startTime: Long = 0
private var punched = false
internal var currentPhotoUri: Uri? = null
internal var cameraClick=false
internal var currentPhotoPath: String? = null
private var photoFile: File? = null

internal val REQUEST_LOCATION_PERMISSION = 5234
private lateinit var files:LinearLayout
internal lateinit var startButton: LinearLayout
internal var recorder: MediaRecorder? = null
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

/**
 * Captured once, when these top-level properties are initialized, not each time a screen opens.
 */
internal var selectedDateTime: Calendar = Calendar.getInstance()
internal var isFirstRun = true
/**
 * java.util.Timer starts its own background thread when constructed, here as soon as these
 * top-level properties are initialized.
 */
private val timer = Timer()
/**
 * Bound to the main looper so that work posted through it may touch views.
 */
private val handler = Handler(Looper.getMainLooper())
internal var taskStatus: String = ""
lateinit var switchButton: SwitchCompat
var flag = false

private var taskConversations: MutableList<TaskConversationFiley> = mutableListOf()
internal var uploadCall: Call<String>? = null
internal var messagesList: ArrayList<Message>? = null

private var isCameraPermissionRequested = false
