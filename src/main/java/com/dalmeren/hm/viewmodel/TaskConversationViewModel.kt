/*
 * Holds one task's conversation as a LiveData list of TaskConversationFiley messages, which two
 * fetch methods fill from the server and three send methods extend. fetchTaskConversations
 * replaces the whole list, while fetchTaskConversation merges in only messages whose ids it has
 * not yet seen. uploadFile, uploadVideo and postMessage each build a TaskConversation request
 * carrying the current user id from the "MyPrefs" preferences, a UTC timestamp, a UUID signalId
 * and a parentId made from that timestamp plus four random digits. They post it through
 * RetrofitClient and, on success, append a message built locally from those same values. The
 * callbacks write LiveData through .value, which LiveData only accepts on the main thread.
 */
package com.dalmeren.hm.viewmodel

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.model.Fromss
import com.dalmeren.hm.model.MessageResponse
import com.dalmeren.hm.model.Task
import com.dalmeren.hm.model.TaskConversation
import com.dalmeren.hm.model.TaskConversationFiles
import com.dalmeren.hm.model.TaskConversationFiley
import com.dalmeren.hm.model.TaskConversationResponse
import com.dalmeren.hm.model.TaskConversationX
import com.dalmeren.hm.model.Tos

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskConversationViewModel: ViewModel() {
    /**
     * Order is server order from the last fetch, followed by messages appended locally, each at
     * the end.
     */
    private val _taskConversations = MutableLiveData<List<TaskConversationFiley>>()
    val taskConversations: LiveData<List<TaskConversationFiley>> get() = _taskConversations

    /**
     * Shared by both fetches and by uploadFile and uploadVideo; it is raised only when the
     * caller's flag is true, but cleared on every response and failure, so one call can clear a
     * spinner another call raised.
     */
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> get() = _isLoading

    private val _isUploading = MutableLiveData<Boolean>() // LiveData for file upload loading state
    val isUploading: LiveData<Boolean> get() = _isUploading

    /**
     * Only fetchTaskConversation reads or adds to this set; clearTaskConversations and
     * fetchTaskConversations leave it as it is, so ids seen before either of them are still
     * filtered out by later incremental fetches.
     */
    private val fetchedMessageIds = mutableSetOf<String>()
    /**
     * Incremental fetch: lastFetchTime goes to the server as-is, and results are merged into the
     * current list rather than replacing it.
     */
    fun fetchTaskConversation(userId: Int, taskId: Int, isLoading: Boolean, lastFetchTime: String) {
        if (isLoading) _isLoading.value = true
        val apiService = RetrofitClient.instance
        val call = apiService.getTaskConversations(userId, taskId,lastFetchTime)

        call.enqueue(object : Callback<MessageResponse> {
            override fun onResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
                _isLoading.value = false
                if (response.isSuccessful) {
                    response.body()?.let {
                        // Flattens each conversation's file list and drops ids already recorded;
                        // e.g. with the set {a, b} and a response holding b and c, only c
                        // survives.
                        val newConversations = it.listTaskConversation
                            .orEmpty()
                            .flatMap { it.listTaskConversationFiles.orEmpty() }
                            .filterNot { fetchedMessageIds.contains(it.id) }

                        // Update the fetched IDs set
                        newConversations.forEach { fetchedMessageIds.add(it.id) }

                        // Null (nothing published yet) is treated as an empty list.
                        val existingConversations = _taskConversations.value?.toMutableList() ?: mutableListOf()
                        // distinctBy keeps the first occurrence, so an existing entry wins. A
                        // message appended by postMessage (id = its signalId) is not in
                        // fetchedMessageIds, so a fetched copy with the same id passes the filter
                        // above but is dropped here.
                        val updatedConversations = (existingConversations + newConversations).distinctBy { it.id }
                        _taskConversations.value = updatedConversations
                    }
                }
            }

            // On failure the list and the id set are left unchanged.
            override fun onFailure(call: Call<MessageResponse>, t: Throwable) {
                _isLoading.value = false
            }
        })
    }

    fun clearTaskConversations() {
        _taskConversations.value = emptyList()
    }


    /**
     * Full reload: publishes exactly the server's messages, and publishes an empty list on a null
     * body, a non-2xx status or a network failure.
     */
    fun  fetchTaskConversations(userId: Int, taskId: Int, isLoading: Boolean) {
        if (isLoading) _isLoading.value = true  // Optional loading indicator

        val apiService = RetrofitClient.instance
        val call = apiService.getTaskConversations(userId, taskId)

        call.enqueue(object : Callback<MessageResponse> {
            override fun onResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
                _isLoading.value = false  // Optional hide loading indicator
                if (response.isSuccessful) {
                    response.body()?.let { messageResponse ->
                        val messages = messageResponse.listTaskConversation
                            .orEmpty()
                            .flatMap { it.listTaskConversationFiles.orEmpty() }
                        _taskConversations.value = messages  // Publish the data to LiveData
                    } ?: run {
                        _taskConversations.value = emptyList()  // Handle null body
                    }
                } else {
                    _taskConversations.value = emptyList()  // Handle response failure
                }
            }

            override fun onFailure(call: Call<MessageResponse>, t: Throwable) {
                _isLoading.value = false  // Optional hide loading indicator
                _taskConversations.value = emptyList()  // Clear the conversation on failure
            }
        })
    }

    /**
     * Copies the URI's content into a new cache file so its bytes and name can be read as a File;
     * a null input stream raises IOException, and this and any copy error propagate to uploadFile,
     * which does not catch them.
     */
    private fun uriToFileDocs(context: Context, uri: Uri): File {
        val contentResolver = context.contentResolver
        val inputStream: InputStream? = contentResolver.openInputStream(uri)

        if (inputStream == null) {
            throw IOException("Unable to open input stream from URI")
        }

        // Get the file extension dynamically and use it for the temp file
        val fileExtension = getFileExtension(context, uri) ?: ""
        // The suffix comes from getFileExtension, e.g. "pdf" gives a name like "temp123.pdf"; with
        // no known extension the suffix is just ".", so the name ends in a dot.
        val fileWithExtension = File.createTempFile("temp", ".$fileExtension", context.cacheDir)

        // Copy the content to the temp file with the appropriate extension; both streams are closed
        inputStream.use { input ->
            FileOutputStream(fileWithExtension).use { outputStream ->
                input.copyTo(outputStream)
            }
        }
        // Return the new file with the proper extension
        return fileWithExtension
    }



    /**
     * Always formats in UTC as "yyyy-MM-dd HH:mm:ss" with ASCII digits (Locale.US, whatever the
     * device's language), 19 characters, which parentId relies on for its fixed length.
     */
    fun getCurrentTime(): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // The formatter's own zone decides the output, because format() takes only the Date
        // instant; the Calendar's UTC zone above does not affect the text.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(calendar.time)
    }
    /**
     * Reads the whole file into memory; an IOException is logged and turned into null, which
     * uploadFile reports as "Failed to read file".
     */
    private fun getFileByteArray(file: File): ByteArray? {
        return try {
            file.readBytes()
        } catch (e: IOException) {
            e.printStackTrace()
            null // Return null if an error occurs
        }
    }


    private fun getFileExtension(context: Context, uri: Uri): String? {
        val contentResolver: ContentResolver = context.contentResolver
        val mimeTypeMap = MimeTypeMap.getSingleton()

        // Check if the URI scheme is "content"
        return if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(uri))
        } else {
            // Handle file scheme or other schemes
            val uriString: String = Uri.fromFile(File(uri.path)).toString()
            // The path is rebuilt as a file URL and the text after its last dot taken, e.g.
            // ".../notes.txt" gives "txt"; an empty result becomes null so both branches signal
            // "unknown" the same way.
            MimeTypeMap.getFileExtensionFromUrl(uriString)?.ifEmpty { null }
        }
    }



    /**
     * Runs the copy, read and Base64 encoding synchronously on the calling thread before the
     * request is queued, so large files cost memory for both the raw bytes and the encoded string.
     */
    fun uploadFile(context: Context, fileUri: Uri, taskId: Int,toId: Int, loading: Boolean) {
        if (loading) _isLoading.value = true

        val file = uriToFileDocs(context, fileUri)

        val base64File = getFileByteArray(file)?.let {
            // NO_WRAP produces one line with no inserted newlines.
            Base64.encodeToString(it, Base64.NO_WRAP)
        }
        // The cache copy is only needed for its bytes and its name.
        file.delete()

        // Clears the loading flag even when loading was false, then returns before any request is
        // made.
        if (base64File == null) {
            Toast.makeText(context, "Failed to read file", Toast.LENGTH_SHORT).show()
            _isLoading.value = false
            return
        }
        // This is the cache copy's generated name (e.g. "temp123.pdf"), used only in the locally
        // appended message; the request itself sends an empty fileName. Reading it after delete()
        // is fine because a File is only a path.
        val fileName= file.name
        val fileType= getFileExtension(context, fileUri)
        val newFileType = fileType ?: ""

        // Falls back to 0 when no user id has been stored.
        val currentUserId = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("currentUserId", 0)
        val from = Fromss(id = currentUserId)
        val requestType = "taskConversation"
        val createdDate = getCurrentTime()
        // Becomes the local message's id, so it is what later merges compare against.
        val signalId = UUID.randomUUID().toString() // Unique identifier
        val randomNum = SecureRandom().nextInt(10000)
        // 19 timestamp characters plus four zero-padded digits, always 23 characters; randomNum 7
        // becomes "0007".
        val parentId = "$createdDate${String.format(Locale.US, "%04d", randomNum)}"

        // The extension is sent both as fileType and as taskFileExt, and is empty when unknown.
        val taskConversationFile = TaskConversationFiles(
            description = "",
            fileContent = base64File,

            fileType = newFileType,
            taskFileExt = newFileType,
            fileName = ""
        )
        val task= Task(
            taskId = taskId
        )
        val to= Tos(
            id = toId
        )
        val fileData = TaskConversation(
            createdDate = createdDate,
            from = from,
            listTaskConversationFiles = listOf(taskConversationFile),
            parentId = parentId,
            requestType = requestType,
            signalId = signalId,
            task = task,
            to = to
        )

        val apiService = RetrofitClient.instance
        val call = apiService.taskConversations(fileData)

        call.enqueue(object : Callback<TaskConversationResponse> {
            override fun onResponse(call: Call<TaskConversationResponse>, response: Response<TaskConversationResponse>) {
                // Success means only a 2xx status: unlike postMessage, result_code is not checked
                // and there is no duplicate-id check before appending.
                if (response.isSuccessful) {
                    _isLoading.value = false
                    val responseBody = response.body()
                    // With a 2xx but null body the loading flag is cleared yet nothing is appended
                    // or shown.
                    if (responseBody != null) {
                        // Built from the request's own values, not from the response body;
                        // fileSourceId reuses the 0..9999 random number from parentId.
                        val newMessage = TaskConversationFiley(
                            dateOfFile = createdDate,
                            description = "",
                            fileType = newFileType,
                            fileName = fileName,
                            fileSource = "taskConversation",
                            fileSourceId = randomNum,
                            fileStatus = "uploaded",
                            id = signalId,
                            userId = currentUserId
                        )


                        _taskConversations.value = (_taskConversations.value ?: emptyList()) + newMessage
                    }
                } else {
                    // errorBody().string() reads the body out, so it can only be logged once.
                    _isLoading.value = false
                    Toast.makeText(context, "Failed to upload file", Toast.LENGTH_SHORT).show()
                    response.errorBody()?.let { Log.e("Error Response", it.string()) }
                }
            }

            // No message is appended; the user sees the throwable's message in a toast.
            override fun onFailure(call: Call<TaskConversationResponse>, t: Throwable) {
                _isLoading.value = false
                Toast.makeText(context, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }


    // Function to convert a Uri to a File

    private fun uriToFile(context: Context, uri: Uri): File {
        val inputStream = context.contentResolver.openInputStream(uri)
        val tempFile = File.createTempFile("temp_video", null, context.cacheDir)
        val outputStream = FileOutputStream(tempFile)
        inputStream.use { input ->
            outputStream.use { output ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (input?.read(buffer).also { bytesRead = it ?: -1 } != -1) {
                    output.write(buffer, 0, bytesRead)
                }
            }
        }
        return tempFile
    }
    private fun getVideoByteArray(file: File): ByteArray {
        val fileInputStream = FileInputStream(file)
        return fileInputStream.readBytes() // Read bytes directly
    }
    /**
     * Follows uploadFile's request and response handling, with fileType fixed to "video" and
     * taskFileExt to "mp4" regardless of the actual content.
     */
    fun uploadVideo(context: Context, videoUri: String, taskId: Int,toId: Int, loading: Boolean) {
        if (loading) _isLoading.value = true
        // No video bytes are sent from here: the URI string goes out as fileName with an empty
        // fileContent and is kept locally as fileName.
        val fileName= videoUri

        val currentUserId = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("currentUserId", 0)
        val from = Fromss(id = currentUserId)
        val requestType = "taskConversation"
        val createdDate = getCurrentTime()
        val signalId = UUID.randomUUID().toString() // Unique identifier
        val randomNum = SecureRandom().nextInt(10000)
        // Same 23-character layout as in uploadFile.
        val parentId = createdDate + String.format(Locale.US, "%04d", randomNum)
        // Prepare the TaskConversation object
        val taskConversationFile = TaskConversationFiles(
            fileName=videoUri,
            description = "",
            fileType = "video",
            taskFileExt = "mp4",
            fileContent = ""

        )
        val task= Task(
            taskId = taskId
        )
        val to= Tos(
            id = toId
        )
        val fileData = TaskConversation(
            createdDate = createdDate,
            from = from,
            listTaskConversationFiles = listOf(taskConversationFile),
            parentId = parentId,
            requestType = requestType,
            signalId = signalId,
            task = task,
            to = to
        )
        // Make the API call
        val apiService = RetrofitClient.instance
        val call = apiService.taskConversations(fileData)
        call.enqueue(object : Callback<TaskConversationResponse> {
            override fun onResponse(call: Call<TaskConversationResponse>, response: Response<TaskConversationResponse>) {
                // As in uploadFile, any 2xx with a body counts as success and the message is
                // appended without an id check.
                if (response.isSuccessful) {
                    _isLoading.value = false

                    val responseBody = response.body()
                    if (responseBody != null) {
                        val newMessage = TaskConversationFiley(
                            dateOfFile = createdDate,  // Using the createdDate from the original TaskConversation object
                            description = "",
                            fileType = "video",
                            fileName = fileName,  // The video URI
                            fileSource = "taskConversation",
                            fileSourceId = randomNum,  // Based on the random number of this request
                            fileStatus = "uploaded",  // Status of the message
                            id = signalId,  // The signal ID generated for this request
                            userId = currentUserId  // The UID of the current user from shared preferences
                        )

                        // Update the _taskConversations LiveData to merge the new message
                        _taskConversations.value = (_taskConversations.value ?: emptyList()) + newMessage
                    }


                } else {
                    _isLoading.value = false
                    Toast.makeText(context, "Failed to upload video", Toast.LENGTH_SHORT).show()
                    // Handle the error response
                    response.errorBody()?.let { Log.e("Error Response", it.string()) }
                }
            }

            // Failure leaves the list unchanged.
            override fun onFailure(call: Call<TaskConversationResponse>, t: Throwable) {
                Toast.makeText(context, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                _isLoading.value = false
            }
        })
    }



    /**
     * Sends a text message: text travels as description, and fileType is used for both fileType
     * and taskFileExt. It never touches the loading flag; callback runs only when a new message is
     * actually appended, never on any failure path.
     */
    fun postMessage(context: Context, text: String, fileType: String, taskId: Int, taskGiverId: Int, callback: (Any?) -> Unit = {}) {
        val currentUserId = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("currentUserId", 0)
        val from = Fromss(id = currentUserId)
        val requestType = "taskConversation"
        val createdDate = getCurrentTime()
        val signalId = UUID.randomUUID().toString() // Unique identifier
        val randomNum = SecureRandom().nextInt(10000)
        // Same 23-character timestamp-plus-digits layout as the upload methods.
        val parentId = "$createdDate${String.format(Locale.US, "%04d", randomNum)}"

        val taskConversationFile = TaskConversationFiles(
            fileName="",
            description = text,
            fileType = fileType,
            taskFileExt = fileType,
            fileContent = ""
        )
        val task= Task(
            taskId = taskId
        )
        val to= Tos(
            id = taskGiverId
        )

        val textData = TaskConversation(
            createdDate = createdDate,
            from = from,
            listTaskConversationFiles = listOf(taskConversationFile),
            parentId = parentId,
            requestType = requestType,
            signalId = signalId,
            task = task,
            to = to
        )

        val apiService = RetrofitClient.instance
        val call = apiService.taskConversations(textData)
        // Wall-clock start, used only to log the round-trip duration in both callbacks.
        val startTime = System.currentTimeMillis() // Log the start time of the API call

        Log.i("PostMessage", "Starting API call at $startTime") // Log the start of the API request

        call.enqueue(object : Callback<TaskConversationResponse> {
            override fun onResponse(call: Call<TaskConversationResponse>, response: Response<TaskConversationResponse>) {
                val endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                Log.i("PostMessage Duration", "API call took $duration ms") // Log the duration

                if (response.isSuccessful) {
                    val responseBody = response.body()
                    // Success here needs both a 2xx status and result_code 0 in the body.
                    if (responseBody != null && responseBody.result_code == 0) {
                        val newMessage = TaskConversationFiley(
                            dateOfFile = createdDate,
                            description = text,
                            fileType = fileType,
                            fileName = "",
                            fileSource = "taskConversation",
                            fileSourceId = randomNum,
                            fileStatus = "A",
                            id = signalId,
                            userId = currentUserId // Use the current user ID from shared preferences
                        )

                        val currentMessages = _taskConversations.value ?: emptyList()
                        // signalId is a fresh UUID, so this normally passes; if the id is already
                        // present, nothing is published and callback is not called.
                        if (currentMessages.none { it.id == newMessage.id }) {
                            // Set at once on the main thread, as the fetches do, so a fetch
                            // answered in between cannot be overwritten by this list later.
                            _taskConversations.value = currentMessages + newMessage
                            callback(null) // Post successful, call the callback
                        }
                    } else {
                        // With a null body the message shows "null" as the result text.
                        Toast.makeText(context, "Failed to upload text: ${responseBody?.result_text}", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "Failed to upload text", Toast.LENGTH_SHORT).show()
                }
            }

            // Logs duration and error; the list is unchanged and callback is not invoked.
            override fun onFailure(call: Call<TaskConversationResponse>, t: Throwable) {
                val endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                Log.i("PostMessage Duration", "API call took $duration ms") // Log the duration even in case of failure
                Log.e("PostMessage Failure", t.message.toString())
                Toast.makeText(context, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }


}
