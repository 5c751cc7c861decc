package com.dalmeren.hm.activity

/**
 * ProcessLocationForDeassignAction.kt
 *
 * Purpose: This implementation simply calls a callback (if provided).
 */
class ProcessLocationForDeassignAction(private val callback: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        // A null callback makes this a no-op, with no error raised.
        callback?.invoke()
    }
}
