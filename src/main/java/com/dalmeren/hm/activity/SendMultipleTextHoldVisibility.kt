package com.dalmeren.hm.activity

import android.view.View
import kotlin.jvm.internal.Lambda

internal class SendMultipleTextHoldVisibility(private val callback: () -> Unit) :
    Lambda<Unit>(0), Function0<Unit> {
    /**
     * Makes holdToResume visible first, then runs callback.
     */
    override fun invoke() {
        holdToResume.visibility = View.VISIBLE
        callback()
    }

}
