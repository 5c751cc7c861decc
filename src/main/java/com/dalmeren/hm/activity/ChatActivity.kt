/*
 * A chat screen that keeps its messages in an in-memory list shown by a RecyclerView, and appends
 * a new entry for text, a gallery or camera image, a picked document, an uploaded video or a map
 * location. Every send path adds a Message to messagesList and then tells the adapter the new last
 * position. Videos and locations also go to the server through RetrofitClient, with progressBar
 * shown while the call runs. The cameraClick flag links a camera or video tap to the later
 * permission result. Audio taps drive the single MediaRecorder held in recorder, which onDestroy
 * releases.
 */
package com.dalmeren.hm.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.adapter.MessageAdapter
import com.dalmeren.hm.model.ConversationData
import com.dalmeren.hm.model.From
import com.dalmeren.hm.model.Location
import com.dalmeren.hm.model.Message
import com.dalmeren.hm.model.Sender
import com.dalmeren.hm.model.TaskConversationFile
import com.dalmeren.hm.model.TaskConversationResponse
import com.dalmeren.hm.model.To

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatActivity : AppCompatActivity() {

    private lateinit var userName: TextView
    private lateinit var messageRecyclerView: RecyclerView
    private lateinit var messageInputEditText: EditText
    private lateinit var sendButton: ImageView
    private lateinit var back: ImageView
    private lateinit var messageAdapter: MessageAdapter
    private lateinit var messagesList: ArrayList<Message>
    private lateinit var attachment: ImageView
    private lateinit var attachmentLayout: LinearLayout
    private lateinit var gallery: LinearLayout
    private lateinit var camera: LinearLayout
    private lateinit var video: LinearLayout
    private lateinit var audio: LinearLayout
    private lateinit var document:LinearLayout
    private lateinit var location:LinearLayout
    /**
     * Request codes let onActivityResult tell which launched picker or capture returned; each code
     * that is checked there has a distinct value.
     */
    private val PICK_IMAGE_REQUEST = 1
    private val CAMERA_REQUEST_CODE = 1001
    /**
     * One code serves both the camera-only request and the combined camera and storage request, so
     * both results arrive in the same branch of onRequestPermissionsResult.
     */
    private val CAMERA_PERMISSION_CODE = 100
    private lateinit var progressBar: ProgressBar

    private val VIDEO_CAPTURE_REQUEST_CODE = 1002
    /**
     * Absolute path of the clip being recorded, set in startRecording before the recorder is
     * configured.
     */
    private lateinit var outputFile: String
    /**
     * Non-null from startRecording until stopRecording releases it; only one recorder exists at a
     * time.
     */
    private var recorder: MediaRecorder? = null
    private val DOCUMENT_PICK_REQUEST_CODE = 1004
    private val AUDIO_PICK_REQUEST_CODE = 1005
    private val REQUEST_MAP_LOCATION = 101
    private val DOCUMENT_MIME_TYPE = "*/*"
    /**
     * True after a camera tap and false after a video tap, so a later permission grant opens the
     * matching capture; it starts false.
     */
    private var cameraClick = false
    private var isCameraPermissionRequested: Boolean = false

    /**
     * Built in onCreate by joining the two user ids as strings, and rebuilt the same way in
     * sendVideoToFcm.
     */
    var senderRoom: String? = null
    var receiverRoom: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // Resize mode shrinks the window when the keyboard opens, so the list and input row stay
        // above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val username = intent.getStringExtra("userName")
        // Both ids fall back to 0 when the extra or the stored preference is missing.
        val receiverId = intent.getIntExtra("userId", 0)
        val currentUserId = getSharedPreferences("MyPrefs", MODE_PRIVATE).getInt("currentUserId", 0);
        val senderId = currentUserId.toString();
        // The two ids are joined as text, not added: receiverId 12 and senderId 7 give senderRoom
        // "127" and receiverRoom "712".
        senderRoom = receiverId.toString() + senderId
        receiverRoom = senderId + receiverId.toString()
        messageRecyclerView = findViewById(R.id.chatsRecyclerView)
        messageInputEditText = findViewById(R.id.messageEditText)
        sendButton = findViewById(R.id.sendButton)
        userName = findViewById(R.id.user_name_chat)
        userName.text = username.toString();
        attachment = findViewById(R.id.attachmentButton)
        attachmentLayout = findViewById(R.id.attachmentLayout)
        gallery = findViewById(R.id.galleryLayout)
        camera = findViewById(R.id.cameraLayout)
        video = findViewById(R.id.videoLayoutChat)
        audio = findViewById(R.id.audioLayoutChat)
        document = findViewById(R.id.docLayoutChat)
        location = findViewById(R.id.locationLayoutChat)
        back = findViewById(R.id.back_button_chat)
        messagesList = ArrayList()
        // The adapter is built from messagesList, and every send path below appends to this list
        // and then reports the insert at size - 1.
        messageAdapter = MessageAdapter(currentUserId, this, messagesList)
        messageRecyclerView.adapter = messageAdapter

        val layoutManager = LinearLayoutManager(this)
        messageRecyclerView.layoutManager = layoutManager
        progressBar=findViewById(R.id.progress_bar_chat)

        back.setOnClickListener {
            finish()
        }

        // The trimmed text is only appended to the on-screen list here; no network call is made
        // for plain text.
        sendButton.setOnClickListener {
            val messageText = messageInputEditText.text.toString().trim()
            val message = Message(messageText, currentUserId, System.currentTimeMillis())
            messagesList.add(message)
            messageAdapter.notifyItemInserted(messagesList.size - 1)
            messageInputEditText.setText("")
        }

        // The attachment row stays visible until the message input gains focus, which hides it
        // again.
        attachment.setOnClickListener {
            attachmentLayout.visibility = View.VISIBLE
        }

        gallery.setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)
        }

        // The permission result arrives after this handler returns, so setting the flag after the
        // call still routes a grant to openCamera.
        camera.setOnClickListener {
            openCameraIfPermissionGranted()
            cameraClick=true;
        }

        video.setOnClickListener {
            // Clearing the flag first makes a permission grant start video capture instead of a
            // photo.
            cameraClick = false
            if (checkCameraPermission()) {
                captureVideo()
            } else {
                requestCameraPermission()
            }
        }

        document.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = DOCUMENT_MIME_TYPE
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, DOCUMENT_PICK_REQUEST_CODE)
        }

        audio.setOnClickListener {
            // Each tap ends any clip in progress and starts a new file; the last clip ends on the
            // next tap or in onDestroy.
            startRecording()
        }

        location.setOnClickListener {
            val intent = Intent(this, MapsActivity::class.java)
            startActivityForResult(intent, REQUEST_MAP_LOCATION)
        }


        // Gaining focus hides the attachment options and scrolls to the newest message, if there
        // is one, so it stays visible above the keyboard.
        messageInputEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                attachmentLayout.visibility = View.GONE
                if (messagesList.isNotEmpty()) {
                    messageRecyclerView.smoothScrollToPosition(messagesList.size - 1)
                }
            }
        }
    }

    /**
     * Collects the camera and both storage permissions that are not yet granted and requests them
     * together in one dialog. Returns true only when all three are already granted; on false the
     * answer arrives later in onRequestPermissionsResult under CAMERA_PERMISSION_CODE.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val permissionsNeeded = mutableListOf<String>()
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA)
        }

        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (permissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toTypedArray(), CAMERA_PERMISSION_CODE)
            Log.d("PermissionDebug", "Requested camera permission")
            return false
        }
        return true
    }


    private fun openCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE)
    }
    /**
     * The recorded video comes back as a content URI in data.data, handled in onActivityResult
     * under VIDEO_CAPTURE_REQUEST_CODE.
     */
    private fun captureVideo() {
        val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        startActivityForResult(videoIntent, VIDEO_CAPTURE_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first entry of grantResults is checked, which for the camera-only request is
        // the camera permission.
        if (requestCode == CAMERA_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // cameraClick was set by the tapped option, so a grant continues with the action
                // the user picked.
                if(cameraClick==true){
                    openCamera()
                } else {
                    captureVideo()
                }
            } else {
                Log.d("PermissionDebug", "Camera permission denied")
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }
    private fun checkCameraPermission(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        return cameraPermission == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            CAMERA_PERMISSION_CODE
        )
    }

    /**
     * With permission already granted the camera opens at once; otherwise the capture waits for
     * onRequestPermissionsResult.
     */
    private fun openCameraIfPermissionGranted() {
        if (checkCameraPermission()) {
            openCamera()
        } else {
            requestCameraPermission()
        }
    }
    /**
     * Records microphone audio to a fresh .3gp file in the app's music folder.
     */
    private fun startRecording() {
        // A tap while a clip is recording ends that clip first.
        stopRecording()
        // MediaRecorder needs this order: source, then output format, then encoder and file, then
        // prepare before start. If a step throws, recorder stays assigned, and the next
        // stopRecording call releases it.
        try {
            val audioFile = createAudioFile()
            outputFile = audioFile.absolutePath
            recorder = MediaRecorder()
            recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder?.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            recorder?.setOutputFile(outputFile)
            recorder?.prepare()
            recorder?.start()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Failed to record audio", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * With no recorder, the ?. calls do nothing and only null is assigned, so this can run before
     * any recording has started.
     */
    private fun stopRecording() {
        // stop throws when the recorder never started; it is released either way.
        try {
            recorder?.stop()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        recorder?.release()
        recorder = null
    }

    override fun onDestroy() {
        // Stops and releases the recorder so the microphone is not held after the screen closes.
        stopRecording()
        super.onDestroy()
    }
    /**
     * The name uses the pattern yyyyMMdd_HHmmss; createTempFile adds random digits before ".3gp",
     * so two taps in the same second still get different files. If getExternalFilesDir returns
     * null, createTempFile falls back to the default temp directory.
     */
    private fun createAudioFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val audioFileName = "AUDIO_$timeStamp"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        return File.createTempFile(audioFileName, ".3gp", storageDir)
    }


    /**
     * Each request code has its own if block rather than an else chain; the codes that are checked
     * differ, so one result runs at most one block.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.data != null) {
            val filePath: Uri? = data.data
            try {
                // The whole picked image is decoded to a bitmap; any failure while decoding or
                // encoding shows a toast instead of a message.
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, filePath)
                val encodedImage = encodeImage(bitmap)
                sendImage(encodedImage)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Failed to send image", Toast.LENGTH_SHORT).show()
            }
        }
        if (requestCode == CAMERA_REQUEST_CODE  && resultCode == RESULT_OK) {
            // With no EXTRA_OUTPUT on the capture intent, the camera app returns only a small
            // thumbnail bitmap in the "data" extra, if it returns one at all.
            val imageBitmap = data?.extras?.get("data") as? Bitmap
            if (imageBitmap != null) {
                val encodedImage = encodeImage(imageBitmap)
                sendImage(encodedImage)
            } else {
                Toast.makeText(this, "Failed to capture image", Toast.LENGTH_SHORT).show()
            }
        }
        // The captured video URI is handed to uploadVideoToAPI, which copies, encodes and posts
        // it.
        if (requestCode == VIDEO_CAPTURE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            val videoUri: Uri? = data.data
                if (videoUri != null) {
                    uploadVideoToAPI(this, videoUri)
                } else {
                    Toast.makeText(this, "Failed to capture video", Toast.LENGTH_SHORT).show()
                }

        }
        if (requestCode == DOCUMENT_PICK_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.data != null) {
            val fileUri: Uri? = data.data
            if (fileUri != null) {
                // Only the URI string is kept; the document's bytes are not read or uploaded here.
                val documentUrl = fileUri.toString()
                sendDocument(documentUrl)
            }
        }

        if (requestCode == AUDIO_PICK_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.data != null) {
            val audioUri: Uri? = data.data
        }
        if (requestCode == REQUEST_MAP_LOCATION && resultCode == RESULT_OK) {
            // Missing extras give 0.0 for the coordinates, and a null data intent makes all four
            // values null.
            val latitude = data?.getDoubleExtra("latitude", 0.0)
            val longitude = data?.getDoubleExtra("longitude", 0.0)
            val address = data?.getStringExtra("address")
            val base64Image = data?.getStringExtra("mapImage")
            // The server post runs with whatever values arrived, while the local map message is
            // added only when all four values are present.
            sendLocation(latitude,longitude,address)
            if (latitude != null && longitude != null && address != null && base64Image != null ) {
                progressBar.visibility=View.VISIBLE
                sentLocation(latitude,longitude,address,base64Image)
            }
        }
    }

    /**
     * Copies the content behind uri into a new temp file in the cache dir, 1 KB at a time. With a
     * null suffix, createTempFile names the file with a ".tmp" ending.
     */
    private fun uriToFile(context: Context, uri: Uri): File {
        val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
        val tempFile = File.createTempFile("temp_video", null, context.cacheDir)
        val outputStream = FileOutputStream(tempFile)
        inputStream.use { input ->
            outputStream.use { output ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                // If openInputStream returned null, input?.read gives null, bytesRead becomes -1
                // and the loop ends, leaving an empty file.
                while (input?.read(buffer).also { bytesRead = it ?: -1 } != -1) {
                    output.write(buffer, 0, bytesRead)
                }
            }
        }
        return tempFile
    }

    private fun getVideoByteArray(file: File): ByteArray? {
        // Reads the whole file into memory at once, so the video's full size must fit in the heap.
        return file.inputStream().use { it.readBytes() }
    }

    /**
     * Copies the video to a temp file, reads it into memory, Base64-encodes it and posts it as a
     * taskConversation request. On success, each file name the server returns becomes a video
     * message through sendVideoToFcm.
     */
    private fun uploadVideoToAPI(context: Context, videoUri: Uri) {
        val videoFile = uriToFile(context, videoUri)
        progressBar.visibility=View.VISIBLE
        val videoByteArray = getVideoByteArray(videoFile)
        // The bytes are in memory now, so the temp copy is no longer needed.
        videoFile.delete()
        if (videoByteArray == null) {
            Toast.makeText(context, "Failed to read video file", Toast.LENGTH_SHORT).show()
            return
        }
        // NO_WRAP keeps the Base64 text on a single line, unlike the DEFAULT flag used for images.
        val videoBase64 = Base64.encodeToString(videoByteArray, Base64.NO_WRAP)
        // The name comes from the File path, so it is still readable after the delete above.
        val fileName = videoFile.name
        val receiverId = (context as Activity).intent.getIntExtra("userId", 0);
        val currentUserId = context.getSharedPreferences("MyPrefs", MODE_PRIVATE)
            .getInt("currentUserId", 0)
        val from = Sender(currentUserId)
        val to = To(receiverId)
        val requestType = "taskConversation"
        val createdDate = System.currentTimeMillis().toString()
        val signalId = UUID.randomUUID().toString()
        val secureRandom = SecureRandom().nextInt(10000)
        // The random part is zero-padded to four digits: 42 becomes "0042", so parentId is the
        // millisecond timestamp followed by "0042".
        val randomSignalId = String.format(Locale.US, "%04d", secureRandom)
        val parentId = createdDate + randomSignalId
        // The type tag and "mp4" extension are fixed here, while fileName is the temp copy's name.
        val taskConversationFile = TaskConversationFile("video", videoBase64, "mp4", fileName)
        val taskConversationFiles = listOf(taskConversationFile)

        val videoData = ConversationData(from, 0, to, requestType, createdDate, signalId, parentId, taskConversationFiles)

        val call = RetrofitClient.getInstance().uploadVideo(videoData)
        // Retrofit on Android runs these callbacks on the main thread, which lets them change
        // views and show toasts directly.
        call.enqueue(object : Callback<TaskConversationResponse> {
            override fun onResponse(call: Call<TaskConversationResponse>, response: Response<TaskConversationResponse>) {
                if (response.isSuccessful) {
                    progressBar.visibility=View.GONE
                    Toast.makeText(context, "Video Uploaded Successfully", Toast.LENGTH_SHORT).show()
                    response.body()?.let {
                        Log.d("Response", it.toString())
                        // The response's fileName list may hold several names; each one adds its
                        // own video message.
                        it.fileName?.let { files ->
                            files.forEach { fileName ->
                                sendVideoToFcm(fileName)
                            }
                        }
                    }

                } else {
                    progressBar.visibility=View.GONE
                    Toast.makeText(context, "Failed to upload video", Toast.LENGTH_SHORT).show()
                    response.errorBody()?.let {
                        Log.e("Error Response", it.string())
                    }
                }
            }

            override fun onFailure(call: Call<TaskConversationResponse>, t: Throwable) {
                progressBar.visibility=View.GONE
                Toast.makeText(context, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
    /**
     * Builds the media URL from the server's base plus the task upload folder and the returned
     * name, and appends it as a video message in the local list.
     */
    private fun sendVideoToFcm(videoFilename: String) {
        val videoUrl = RetrofitClient.mediaUrl + "uploads/highmessaging/task/" + videoFilename
        val currentUserId = getSharedPreferences("MyPrefs", MODE_PRIVATE).getInt("currentUserId", 0)
        val receiverId = intent.getIntExtra("userId", 0)
        val senderId = currentUserId.toString()
        // Recomputes the room strings with the same formula as onCreate, so their values do not
        // change for the same intent and stored user id.
        senderRoom = receiverId.toString() + senderId
        receiverRoom = senderId + receiverId.toString()
        val timestamp = System.currentTimeMillis()
        val message = Message(currentUserId, videoUrl, timestamp)
        messagesList.add(message)
        messageAdapter.notifyItemInserted(messagesList.size - 1)
    }
    /**
     * Adds the map message locally and hides the progress bar shown in onActivityResult.
     */
    private fun sentLocation(latitude: Double, longitude: Double, address: String, mapImage: String) {
        val currentUserId = getSharedPreferences("MyPrefs", MODE_PRIVATE).getInt("currentUserId", 0)
        val timestamp = System.currentTimeMillis()
        val message = Message(latitude, longitude, address, mapImage, currentUserId, timestamp)
        messagesList.add(message)
        messageAdapter.notifyItemInserted(messagesList.size - 1)
        progressBar.visibility = View.GONE
    }
    /**
     * Reads the SIZE column from the first row of the provider's result; returns 0 when the query
     * gives no cursor.
     */
    private fun getFileSize(uri: Uri): Long {
        val cursor = contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            it.moveToFirst()
            val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
            return it.getLong(sizeIndex)
        }
        return 0L
    }
    /**
     * Posts the sender and location to the server. A null coordinate becomes the text "null"
     * through toString, and a null address becomes an empty string.
     */
    private fun sendLocation(latitude: Double?, longitude: Double?, address: String?) {
        val currentUserId = getSharedPreferences("MyPrefs", MODE_PRIVATE)
            .getInt("currentUserId", 0)
        val from = From(currentUserId)
        val requestBody = Location(from, latitude.toString(), longitude.toString(), address ?: "")
        val apiService = RetrofitClient.getInstance()
        progressBar.visibility= View.VISIBLE
        val call = apiService.sendLocationDetails(requestBody)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    progressBar.visibility= View.GONE
                    // On success the toast shows the body's text, or an empty string when there is
                    // no body.
                    val result = response.body()?.toString() ?: ""
                    Toast.makeText(applicationContext, result, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(applicationContext, "Failed to send location", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Void>, t: Throwable) {
                progressBar.visibility= View.GONE
                Toast.makeText(applicationContext, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Compresses to JPEG at quality 100, then Base64-encodes with DEFAULT, which inserts line
     * breaks into the output.
     */
    private fun encodeImage(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * The Base64 image is only added to the local list, marked as an image for the adapter.
     */
    private fun sendImage(encodedImage: String) {
        val currentUserId = getSharedPreferences("MyPrefs", MODE_PRIVATE).getInt("currentUserId", 0)
        val isImage = true;
        val message = Message(encodedImage, currentUserId, isImage, System.currentTimeMillis())
        messagesList.add(message)
        messageAdapter.notifyItemInserted(messagesList.size - 1)
    }

    private fun sendDocument(documentUrl: String) {
        val currentUserId = getSharedPreferences("MyPrefs", MODE_PRIVATE).getInt("currentUserId", 0)
        val isDocument = true;
        // The URI string is passed in two argument positions, with the flag marking the message as
        // a document.
        val message = Message(isDocument,documentUrl, currentUserId, System.currentTimeMillis(),documentUrl)
        messagesList.add(message)
        messageAdapter.notifyItemInserted(messagesList.size - 1)
    }
}
