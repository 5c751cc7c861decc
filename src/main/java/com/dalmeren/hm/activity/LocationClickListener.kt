package com.dalmeren.hm.activity

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

/**
 * Captures values at construction and forwards them on every click; jobId precedes taskId here,
 * unlike PunchClickListener's parameter order.
 */
class LocationClickListener(private val activity: TaskConversationActivity,
                            private val currentUserId: Int,
                            private val jobId: Int,
                            private val taskId: String,
                            private val label: String,
                            private val ref: Ref.ObjectRef<BottomSheetDialog>,
                            private val taskName: String) : View.OnClickListener {

    override fun onClick(view: View) {
        TaskConversationActivity.onLocationClick(activity, currentUserId, jobId, taskId, label, ref, taskName, view)
    }
}
