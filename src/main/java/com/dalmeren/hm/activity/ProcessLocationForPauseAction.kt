package com.dalmeren.hm.activity

/**
 * ProcessLocationForPauseAction.kt
 *
 * Purpose: Executes the provided callback when the task is paused.
 */
class ProcessLocationForPauseAction(private val callback: () -> Unit) : () -> Unit {
    /**
     * Runs the callback directly; null is not accepted here.
     */
    override fun invoke() {
        callback()
    }
}
