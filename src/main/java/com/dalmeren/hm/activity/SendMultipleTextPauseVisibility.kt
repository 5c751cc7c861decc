/*
 * Wraps a completion callback so that invoking it makes pauseToRestart visible before running the
 * wrapped callback.
 */
package com.dalmeren.hm.activity

import android.view.View

internal class SendMultipleTextPauseVisibility(private val callback: () -> Unit) : () -> Unit {
    override fun invoke() {
        pauseToRestart.visibility = View.VISIBLE
        callback()
    }

}
