package com.dalmeren.hm.activity

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

/**
 * Captures values at construction and forwards them on every click; count precedes name here,
 * unlike PunchClickListener's parameter order.
 */
class LocationClickListener(private val activity: TaskConversationActivity,
                            private val index: Int,
                            private val count: Int,
                            private val name: String,
                            private val label: String,
                            private val ref: Ref.ObjectRef<BottomSheetDialog>,
                            private val text: String) : View.OnClickListener {

    override fun onClick(view: View) {
        TaskConversationActivity.onLocationClick(activity, index, count, name, label, ref, text, view)
    }
}
