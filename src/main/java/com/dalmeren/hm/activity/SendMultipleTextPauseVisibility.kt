package com.dalmeren.hm.activity

import android.view.View
import kotlin.jvm.internal.Lambda

internal class SendMultipleTextPauseVisibility(private val callback: () -> Unit) :
    Lambda<Unit>(0), Function0<Unit> {
    /**
     * Shows pauseToRestart first, so callback runs with it visible.
     */
    override fun invoke() {
        pauseToRestart.visibility = View.VISIBLE
        callback()
    }

}
