package com.dalmeren.hm.activity

import android.content.SharedPreferences
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

/**
 * ref is passed as a holder rather than a dialog, so the handler can reach a dialog stored after
 * this listener is built.
 */
class PunchClickListener(private val preferences: SharedPreferences,
                         private val activity: TaskConversationActivity,
                         private val index: Int,
                         private val name: String,
                         private val ref: Ref.ObjectRef<BottomSheetDialog>,
                         private val count: Int,
                         private val text: String) : View.OnClickListener {

    override fun onClick(view: View) {
        TaskConversationActivity.onPunchClick(preferences, activity, index, name, ref, count, text, view)
    }
}
