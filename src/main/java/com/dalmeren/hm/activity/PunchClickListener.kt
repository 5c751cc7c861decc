/*
 * Click listener that captures the preferences, the user, task and job identifiers, a
 * BottomSheetDialog holder and the task name. It forwards them with the clicked view to
 * onPunchClick.
 */
package com.dalmeren.hm.activity

import android.content.SharedPreferences
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class PunchClickListener(private val preferences: SharedPreferences,
                         private val activity: TaskConversationActivity,
                         private val currentUserId: Int,
                         private val taskId: String,
                         private val ref: Ref.ObjectRef<BottomSheetDialog>,
                         private val jobId: Int,
                         private val taskName: String) : View.OnClickListener {

    /**
     * Passing the Ref itself lets onPunchClick see whichever dialog the holder contains at click
     * time.
     */
    override fun onClick(view: View) {
        TaskConversationActivity.onPunchClick(preferences, activity, currentUserId, taskId, ref, jobId, taskName, view)
    }
}
