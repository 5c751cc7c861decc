package com.dalmeren.hm.activity

/**
 * ProcessLocationForHoldAction.kt
 *
 * Purpose: This function executes the provided callback.
 */
class ProcessLocationForHoldAction(private val callback: () -> Unit) : () -> Unit {
    /**
     * Runs the callback directly; unlike the deassign action, null is not accepted.
     */
    override fun invoke() {
        callback()
    }
}
