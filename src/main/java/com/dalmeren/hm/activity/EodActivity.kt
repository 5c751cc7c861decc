/*
 * Turns the end-of-day form into one status request: each of seven image views opens the sketch
 * screen, and onActivityResult stores the returned picture as Base64 in images under that view's
 * id. Submit starts high-accuracy location updates, and the fix is handed to
 * handleLocationSuccess. That method registers an observer on lastStatus before it asks the view
 * model for the last end time, so the fetched value reaches that observer. onObservedLocation then
 * reads the form fields and the images map from the activity it is given, builds the request and
 * sends it.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.model.Froms
import com.dalmeren.hm.model.ImageData
import com.dalmeren.hm.model.Project
import com.dalmeren.hm.model.Tasks
import com.dalmeren.hm.model.TaskStatusRequestForEod
import com.dalmeren.hm.viewmodel.TaskDetailsViewModel
import com.dalmeren.hm.viewmodel.TaskDetailsViewModelFactory
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * End-of-day report of one activity. Extras: "projectId", "activityTaskId" and "lastEndTime".
 * Submit takes one location fix, fetches the user's last end time (the travel start) and sends
 * TaskStatusRequestForEod; TaskStatusCallback closes with RESULT_OK and "result_message".
 */
class EodActivity : AppCompatActivity() {

    /**
     * Created in onCreate; the submit handler passes it to LocationUpdateCallback together with
     * the request it registers.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Also read by onObservedLocation through the activity, which removes the observers
     * handleLocationSuccess adds.
     */
    private lateinit var taskDetailsViewModel: TaskDetailsViewModel
    // Images from the sketch screen, keyed by the id of the ImageView that shows them.
    private val images = mutableMapOf<Int, ImageData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eod)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        taskDetailsViewModel = ViewModelProvider(this, TaskDetailsViewModelFactory(this)).get(TaskDetailsViewModel::class.java)
        // Each view passes its own id as "imageViewId", and the sketch screen must send that id
        // back so onActivityResult knows which view and which images entry to fill.
        for (id in intArrayOf(R.id.eod_remarks_image, R.id.eod_observation_image, R.id.eod_action_taken_image, R.id.eod_synopsis_image,
                R.id.eod_photos, R.id.eod_customer_signature, R.id.eod_technician_signature)) {
            findViewById<ImageView>(id).setOnClickListener {
                startActivityForResult(Intent(this, SketchDrawActivityForChat::class.java).putExtra("imageViewId", id), SKETCH_REQUEST_CODE)
            }
        }
        findViewById<Button>(R.id.eod_submit).setOnClickListener {
            // 0 when no user id was saved; LoginActivity writes this key after sign-in.
            val currentUserId = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("currentUserId", 0)
            // One instant feeds both formats, so the travel end time and the completed date always
            // describe the same moment.
            val now = Date()
            // A missing extra becomes ""; projectId and activityTaskId must still be numeric,
            // since onObservedLocation parses them with toInt.
            val callback = LocationUpdateCallback(fusedLocationClient, this, currentUserId,
                intent.getStringExtra("projectId") ?: "", intent.getStringExtra("activityTaskId") ?: "",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now),
                SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now), intent.getStringExtra("lastEndTime") ?: "")
            // Updates are requested every 1000 ms and delivered on the main looper; each tap
            // registers a new callback.
            fusedLocationClient.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build(), callback, Looper.getMainLooper())
        }
    }

    /**
     * The last end time fetched for this user and activity reaches onObservedLocation through
     * EodActivityObserver; travelStartTime, the caller's copy, is not sent.
     */
    fun handleLocationSuccess(location: Location, currentUserId: Int, projectId: String, activityTaskId: String,
                              formattedCurrentTime: String, formattedEndDate: String, travelStartTime: String) {
        // The lambda runs once for this location: it observes lastStatus with this activity as the
        // lifecycle owner, then starts the fetch whose result that observer receives.
        EodLocationHandler { latitude, longitude ->
            taskDetailsViewModel.lastStatus.observe(this, EodActivityObserver(this, latitude, longitude, currentUserId,
                projectId, activityTaskId, formattedCurrentTime, formattedEndDate))
            taskDetailsViewModel.fetchTasksForEodEndDate(currentUserId.toString(), projectId, activityTaskId)
        }(location)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val filePath = data?.getStringExtra("filePath")
        val imageViewId = data?.getIntExtra("imageViewId", -1) ?: -1
        // A cancelled sketch or a result without a path or view id leaves the earlier image in
        // place. Sketching the same view again replaces its entry in images.
        if (requestCode == SKETCH_REQUEST_CODE && resultCode == RESULT_OK && filePath != null && imageViewId != -1) {
            findViewById<ImageView>(imageViewId).setImageBitmap(BitmapFactory.decodeFile(filePath))
            // Stores the extension (for example "png" for ".../a.png") and the bytes as Base64
            // with NO_WRAP, so the text has no line breaks.
            images[imageViewId] = ImageData(File(filePath).extension, Base64.encodeToString(File(filePath).readBytes(), Base64.NO_WRAP))
        }
    }

    /**
     * Takes the activity as a parameter so the observer can reach its views, images and view
     * model.
     */
    companion object {
        /**
         * lastEndTime is sent as the travel start; now is the travel end. End-of-day
         * has status 6.
         */
        fun onObservedLocation(activity: EodActivity, latitude: Double, longitude: Double, currentUserId: Int, projectId: String,
                               activityTaskId: String, formattedCurrentTime: String, formattedEndDate: String, lastEndTime: String) {
            // One request per fix: later emissions of lastStatus must not send again.
            activity.taskDetailsViewModel.lastStatus.removeObservers(activity)
            // Each call reads the field as it is at send time, not at the time of the tap.
            fun text(id: Int) = activity.findViewById<EditText>(id).text.toString()
            // A single-image field with no sketch is sent as ImageData("", "").
            fun image(id: Int) = activity.images[id] ?: ImageData("", "")
            // A list field with no sketch is sent as an empty list, and otherwise as a list of
            // one.
            fun imageList(id: Int) = listOfNotNull(activity.images[id])
            // Any geocoder exception or empty result gives null, which is sent as currentAddress
            // "". The lookup runs on the calling thread.
            val address = runCatching { Geocoder(activity).getFromLocation(latitude, longitude, 1)?.firstOrNull()?.getAddressLine(0) }.getOrNull()
            // Coordinates go as their toString, for example 12.5 becomes "12.5".
            val request = TaskStatusRequestForEod(
                from = Froms(currentUserId), project = Project(projectId.toInt()), task = Tasks(activityTaskId.toInt()),
                travelStartTime = lastEndTime, observation = text(R.id.eod_observation), remarks = text(R.id.eod_remarks),
                actionTaken = text(R.id.eod_action_taken), customerSignatureName = text(R.id.eod_customer_signature_name),
                mcModel = text(R.id.eod_mc_model), status = 6, taskcompletedDate = formattedEndDate,
                hourMeterReading = text(R.id.eod_hour_meter_reading), mcDescription = text(R.id.eod_mc_description),
                currentAddress = address ?: "", mcSrNo = text(R.id.eod_mc_sr_no), machineMake = text(R.id.eod_machine_make),
                travelEndTime = formattedCurrentTime, endDateLongitude = longitude.toString(),
                signatures = image(R.id.eod_customer_signature), photos = image(R.id.eod_photos),
                technicianSignatures = image(R.id.eod_technician_signature), remarksImage = imageList(R.id.eod_remarks_image),
                observationImage = imageList(R.id.eod_observation_image), actionTakenImage = imageList(R.id.eod_action_taken_image),
                synopsis = text(R.id.eod_synopsis), synopsisImage = imageList(R.id.eod_synopsis_image),
                endDateLatitude = latitude.toString()
            )
            // RetrofitClient's callback executor posts the response to the main looper, so
            // TaskStatusCallback can work on the activity directly.
            RetrofitClient.getInstance().sendTaskStatus(request).enqueue(TaskStatusCallback(activity))
        }
    }
}
