/*
 * Tests the SIP layer held in SipState: answering an incoming call, rejecting a second one while
 * busy, clearing state when a call ends, audio routing, and a media event for an index the call
 * does not have. incomingCall starts SipState, clears any current call and hands the account an
 * incoming call, so each test begins with the account idle. State lives in SipState rather than in
 * the test instance, which is why every test clears SipState.call before a new call comes in.
 */
package com.dalmeren.hm

import android.app.NotificationManager
import android.os.Looper
import android.widget.TextView
import com.dalmeren.hm.activity.DashBoardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.OnCallMediaEventParam
import org.pjsip.pjsua2.pjmedia_event_type
import org.pjsip.pjsua2.pjsip_inv_state
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SipTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Hands the idle account an incoming call, which it answers. */
    private fun incomingCall(): Call {
        SipState.start(context)
        // Clearing call makes the account idle, so the incoming call is answered instead of being
        // rejected as busy.
        SipState.call = null
        return SipState.acc.receiveIncomingCall("sip:7@localhost")!!
    }

    @Test
    fun anIdleCallIsAnsweredAndShownABusyOneIsRejected() {
        TestApi.signIn(context, 3)
        Robolectric.buildActivity(DashBoardActivity::class.java).setup() // starts SIP
        SipState.call = null
        val first = SipState.acc.receiveIncomingCall("sip:7@localhost")!!
        // Idling the main looper runs the handler work posted for the call before its state is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, getCallInfo(first)!!.state)
        assertSame(first, SipState.call)

        // The notification's tap opens the call screen with the state SipState.uiHandler handed on
        val tap = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.last().contentIntent
        val screen = Robolectric.buildActivity(PhoneActivity::class.java, shadowOf(tap).savedIntent).setup().get()
        val state = screen.findViewById<TextView>(R.id.callState)
        // The call screen shows the remote URI and Connected on two lines.
        assertEquals("sip:7@localhost\nConnected", state.text.toString())

        // A second call arrives while the first one is still current.
        val busy = SipState.acc.receiveIncomingCall("sip:8@localhost")!!
        shadowOf(Looper.getMainLooper()).idle()
        // 486 is SIP's Busy Here response, and the rejected call ends up disconnected.
        assertEquals(486, getCallInfo(busy)!!.lastStatusCode)
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, getCallInfo(busy)!!.state)
        assertSame(first, SipState.call)
        // The current call and the text on the call screen are both left unchanged by the
        // rejection.
        assertEquals("sip:7@localhost\nConnected", state.text.toString())
    }

    @Test
    fun theCurrentCallsEndClearsItAndResetsTheVideoWindows() {
        val call = incomingCall()
        // Gives both video handlers real window ids, so the reset to -1 after hangup can be seen.
        SipState.localVideoHandler.videoWindowId = 0
        SipState.remoteVideoHandler.videoWindowId = 1
        call.receiveHangup()
        assertNull(SipState.call)
        assertEquals(-1, SipState.localVideoHandler.videoWindowId)
        assertEquals(-1, SipState.remoteVideoHandler.videoWindowId)
    }

    @Test
    fun activeAudioIsConnectedToTheSoundDevice() {
        val audio = incomingCall().getAudioMedia(0)
        val devices = SipState.ep.audDevManager()
        // Answering wires the capture device into the call's audio, and the call's audio into the
        // playback device, in both directions.
        assertTrue(audio in devices.captureDevMedia.transmitsTo)
        assertTrue(devices.playbackDevMedia in audio.transmitsTo)
    }

    @Test
    fun aFormatChangeOutsideTheMediaListIsIgnored() {
        // A format-change event for media index 1, which the test expects to lie outside the
        // call's media list.
        val prm = OnCallMediaEventParam().also { it.ev.type = pjmedia_event_type.PJMEDIA_EVENT_FMT_CHANGED; it.medIdx = 1 }
        incomingCall().onCallMediaEvent(prm)
        // Only checks that no message with what value 2 was queued on uiHandler.
        assertFalse(SipState.uiHandler.hasMessages(2))
    }
}
