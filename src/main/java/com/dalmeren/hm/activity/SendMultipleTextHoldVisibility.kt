/*
 * Wraps a completion callback so that invoking it first makes holdToResume visible and then runs
 * the wrapped callback.
 */
package com.dalmeren.hm.activity

import android.view.View

internal class SendMultipleTextHoldVisibility(private val callback: () -> Unit) : () -> Unit {
    override fun invoke() {
        holdToResume.visibility = View.VISIBLE
        callback()
    }

}
