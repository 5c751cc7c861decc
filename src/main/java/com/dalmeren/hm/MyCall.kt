/*
 * Relays pjsua2 call callbacks to the app. Each handler reads the call's info through getCallInfo,
 * returns early when the info is unavailable, and posts a Message to SipState.uiHandler so the
 * reaction runs on that handler's thread. The message what-codes are 1 for a state change carrying
 * the CallInfo, 3 for an active video stream that includes encoding, and 2 for a remote video
 * format change. Codes 3 and 2 both carry the CallMediaInfo. The state callback also resets the
 * shared SipState fields when the current call ends, while the media-state callback bridges audio
 * to the sound device directly.
 */
package com.dalmeren.hm

import android.os.Message

import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.CallInfo
import org.pjsip.pjsua2.OnCallMediaEventParam
import org.pjsip.pjsua2.OnCallMediaStateParam
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.VideoPreview
import org.pjsip.pjsua2.pjmedia_dir
import org.pjsip.pjsua2.pjmedia_event_type
import org.pjsip.pjsua2.pjmedia_type
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsua_call_media_status

class MyCall(acc: Account, call_id: Int) : Call(acc, call_id) {

    override fun onCallState(prm: OnCallStateParam?) {
        val ci = getCallInfo(this) ?: return
        SipState.ep.utilLogWrite(3,"MyCall", "Call state changed to: " + ci.stateText)
        val m = Message.obtain(SipState.uiHandler, 1, ci)
        m.sendToTarget()
        // Only the current call's end clears it: a call rejected busy (486) ends while the current one goes on
        if (ci.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED && SipState.call === this) {
            SipState.call = null
            SipState.localVideoHandler.resetVideoWindow()
            SipState.remoteVideoHandler.resetVideoWindow()
            // The flag is cleared even when stop throws, so a failed stop is not retried on a
            // later disconnect.
            if (SipState.previewStarted){
                try {
                    VideoPreview(-1).stop()
                } catch (e: Exception) {
                    System.out.println("Failed stopping video preview"+e.message)
                }
                SipState.previewStarted=false
            }
            // Once the call has disconnected, this logs the call's statistics at level 3.
            SipState.ep.utilLogWrite(3,"MyCall", dump(true, ""))
        }
    }

    override fun onCallMediaState(prm: OnCallMediaStateParam?) {
        val ci = getCallInfo(this) ?: return
        val cmiv = ci.media
        // Walks every media slot by index, since getAudioMedia needs that index. For example,
        // media [audio ACTIVE, video ACTIVE with encoding] bridges audio for slot 0 and posts
        // message 3 for slot 1.
        var i = 0
        val size = cmiv.size()
        while (i < size) {
            val cmi = cmiv[i]
            // REMOTE_HOLD is accepted along with ACTIVE, so audio stays bridged while the far end
            // holds the call.
            if (cmi.type == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                (cmi.status == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                        cmi.status == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)
            ) {
                // Connect the call to sound device
                try {
                    val am = getAudioMedia(i)
                    // Two one-way links are made: microphone capture into the call, then call
                    // audio out to playback.
                    SipState.ep.audDevManager().captureDevMedia.startTransmit(am)
                    am.startTransmit(SipState.ep.audDevManager().playbackDevMedia)
                } catch (e: Exception) {
                    System.out.println("Failed connecting media ports" + e.message)
                }
            } else if (cmi.type == pjmedia_type.PJMEDIA_TYPE_VIDEO &&
                cmi.status == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE &&
                (cmi.dir and pjmedia_dir.PJMEDIA_DIR_ENCODING) != 0
            ) {
                val m = Message.obtain(SipState.uiHandler, 3, cmi)
                m.sendToTarget()
            }
            ++i
        }
    }

    override fun onCallMediaEvent(prm: OnCallMediaEventParam?) {
        // prm!! throws if pjsua2 passes null, and every event type except FMT_CHANGED is ignored.
        if (prm!!.ev.type == pjmedia_event_type.PJMEDIA_EVENT_FMT_CHANGED){
            val ci = getCallInfo(this) ?: return
            // Ignore events whose media index is outside the call's media list
            if (prm.medIdx < 0 || prm.medIdx >= ci.media.size()) return
            val cmi = ci.media[prm.medIdx.toInt()]
            // -1 marks a missing incoming video window
            if (cmi.type == pjmedia_type.PJMEDIA_TYPE_VIDEO &&
                cmi.status == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE &&
                cmi.videoIncomingWindowId != -1){
                println("Got remote video format change = ${prm.ev.data.fmtChanged.newWidth}x${prm.ev.data.fmtChanged.newHeight}")
                val m = Message.obtain(SipState.uiHandler, 2, cmi)
                m.sendToTarget()
            }
        }
    }
}

/** The call's info, or null when the stack cannot give it (the call is already gone). */
fun getCallInfo(call: Call): CallInfo? = try {
    call.info
} catch (e: Exception) {
    null
}
