package com.dalmeren.hm

import android.content.Context
import android.os.Handler
import android.os.Looper

import org.pjsip.pjsua2.AccountConfig
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pjsip_transport_type_e

object SipState {
    val ep = Endpoint()
    val acc = MyAccount()
    /**
     * Current call, null until one is assigned; shared process-wide through this singleton.
     */
    var call: MyCall? = null
    lateinit var logWriter: MyLogWriter
    lateinit var uiHandler: Handler
    /** The application's context (for the incoming-call notification), set by start(). */
    lateinit var context: Context

    // Shared video handlers
    val localVideoHandler = VideoSurfaceHandler()
    val remoteVideoHandler = VideoSurfaceHandler()
    var previewStarted = false

    /**
     * Sets SIP going once the user has signed in (DashBoardActivity), once per process: the endpoint with its log
     * writer and a UDP transport, then the account sip:<currentUserId>@<system property hm.sip.domain>.
     */
    fun start(context: Context) {
        this.context = context.applicationContext
        if (::logWriter.isInitialized) return
        logWriter = MyLogWriter()
        uiHandler = Handler(Looper.getMainLooper(), PhoneActivity)
        ep.libCreate()
        ep.libInit(EpConfig().also { it.logConfig.writer = logWriter })
        ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, TransportConfig())
        ep.libStart()
        val userId = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("currentUserId", 0)
        acc.create(AccountConfig().also { it.idUri = "sip:$userId@" + System.getProperty("hm.sip.domain", "localhost") })
    }
}
