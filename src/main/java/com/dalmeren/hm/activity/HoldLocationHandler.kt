/*
 * Takes a possibly null location and, when one is present, builds a status request with value 1.
 * The request holds the user, job, task, time and remarks, the coordinates as strings, and an
 * address looked up through the activity. It posts the remarks through sendMultipleTextHold with
 * HoldUiUpdate, then sends the request and leaves the reply to HoldResponseCallback.
 */
package com.dalmeren.hm.activity

import android.location.Location
import android.widget.Toast
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.model.Froms
import com.dalmeren.hm.model.Project
import com.dalmeren.hm.model.TaskStatusRequest
import com.dalmeren.hm.model.Tasks

class HoldLocationHandler(
    private val currentUserId: Int,
    private val job_id: Int,
    private val task_id: String,
    private val currentTime: String,
    private val remarks: String,
    private val activity: TaskConversationActivity
) : (Location?) -> Unit {

    override fun invoke(location: Location?) {
        if (location != null) {
            val latitude = location.latitude
            val longitude = location.longitude
            val froms = Froms(currentUserId)
            val project = Project(job_id)
            val task = Tasks(task_id.toInt())
            // Coordinates are sent as the text of their Double values, for example 12.5 becomes
            // "12.5".
            val latitudeStatusD = latitude.toString()
            val longitudeStatusD = longitude.toString()

            val markerAddress = activity.getAddressFromLocation(latitude, longitude)

            val request = TaskStatusRequest(
                froms, project, task, 1, currentTime,
                remarks, latitudeStatusD, longitudeStatusD, markerAddress
            )

            // This comes before the status request is enqueued, so it does not wait for or depend
            // on the server's answer.
            activity.sendMultipleTextHold(activity, "text", remarks, HoldUiUpdate)

            val call = RetrofitClient.getInstance().sendTaskStatus(request)
            call.enqueue(HoldResponseCallback(request, activity))
        } else {
            // A null location sends nothing and changes no view.
            Toast.makeText(activity, "Unable to get location. Please try again later.", Toast.LENGTH_SHORT).show()
        }
    }
}
