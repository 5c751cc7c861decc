package com.dalmeren.hm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import org.pjsip.pjsua2.CallInfo
import org.pjsip.pjsua2.CallMediaInfo

/**
 * The call screen: the current call's state and its remote video, as MyCall hands them to SipState.uiHandler.
 */
class PhoneActivity : AppCompatActivity() {

    private lateinit var callState: TextView
    private lateinit var videoView: SurfaceView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone)
        callState = findViewById(R.id.callState)
        videoView = findViewById(R.id.videoView)
        shown = this
        update()
    }

    override fun onDestroy() {
        if (shown === this) shown = null
        super.onDestroy()
    }

    private fun update() {
        callState.text = currentCall?.let { "${it.remoteUri}\n${it.stateText}" } ?: "No call"
        videoView.visibility = if (SipState.remoteVideoHandler.videoWindowId != -1) View.VISIBLE else View.GONE
    }

    /**
     * Posts the incoming-call notification through the application's context (this instance is not a started
     * screen); its tap opens the call screen.
     */
    fun showIncomingCallNotification() {
        val context = SipState.context
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH))
        }
        val intent = Intent(context, PhoneActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Incoming call")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    /** SipState.uiHandler's callback: MyCall's messages 1 (call state), 2 (remote video format changed), 3 (video on). */
    companion object : Handler.Callback {
        private const val CHANNEL_ID = "calls"
        private const val NOTIFICATION_ID = 1
        private var shown: PhoneActivity? = null
        private var currentCall: CallInfo? = null

        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                // A call rejected while another is current (busy) does not replace it on screen
                1 -> (msg.obj as CallInfo).let { if ((SipState.call?.id ?: it.id) == it.id) currentCall = it }
                2, 3 -> SipState.remoteVideoHandler.videoWindowId = (msg.obj as CallMediaInfo).videoIncomingWindowId
            }
            shown?.update()
            return true
        }
    }
}
