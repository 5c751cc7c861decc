package com.dalmeren.hm

import android.os.Handler

import org.pjsip.pjsua2.Endpoint

object SipState {
    val ep = Endpoint()
    val acc = MyAccount()
    /**
     * Current call, null until one is assigned; shared process-wide through this singleton.
     */
    var call: MyCall? = null
    lateinit var logWriter: MyLogWriter
    lateinit var uiHandler: Handler

    // Shared video handlers
    val localVideoHandler = VideoSurfaceHandler()
    val remoteVideoHandler = VideoSurfaceHandler()
    var previewStarted = false
}
