// Stands in for pjsua2 (org.pjsip.pjsua2, the SWIG Java API of pjsip, which no registry serves): a call, its info and
// media. No network: it keeps the call's state, answers with the given status code and calls the app's callbacks.
package org.pjsip.pjsua2

/**
 * The useDefaultCallSetting argument is ignored here, whereas pjsua2 fills in its default call
 * settings when it is true.
 */
class CallOpParam(useDefaultCallSetting: Boolean = false) {
    var statusCode = 0
}

class OnCallStateParam
class OnCallMediaStateParam

class MediaFmtChangedEvent {
    var newWidth = 0L
    var newHeight = 0L
}

class MediaEventData {
    var fmtChanged = MediaFmtChangedEvent()
}

class MediaEvent {
    var type = 0
    var data = MediaEventData()
}

class OnCallMediaEventParam {
    var medIdx = 0L
    var ev = MediaEvent()
}

class CallMediaInfo(val type: Int, val status: Int, val dir: Int, val videoIncomingWindowId: Int = -1)

class CallMediaInfoVector(private val items: List<CallMediaInfo>) {
    fun size() = items.size
    operator fun get(i: Int) = items[i]
}

class CallInfo(val id: Int, val localUri: String, val remoteUri: String, val state: Int, val lastStatusCode: Int,
               val media: CallMediaInfoVector) {
    /**
     * These texts differ from pjsua2, whose stateText carries pjsip's own state names such as
     * CONFIRMED.
     */
    val stateText = when (state) {
        pjsip_inv_state.PJSIP_INV_STATE_INCOMING -> "Incoming"
        pjsip_inv_state.PJSIP_INV_STATE_EARLY -> "Ringing"
        pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> "Connected"
        else -> "Ended"
    }
}

abstract class Call(acc: Account, callId: Int) {
    val id = callId
    private val localUri = acc.config?.idUri ?: ""
    private val remoteUri = acc.remoteUris[callId] ?: ""
    private var state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING
    private var lastStatusCode = 0
    private val media = mutableListOf<CallMediaInfo>()
    private val audio = AudioMedia()

    init {
        acc.calls[callId] = this
    }

    /** A snapshot, as pjsua2 gives. */
    val info get() = CallInfo(id, localUri, remoteUri, state, lastStatusCode, CallMediaInfoVector(media.toList()))

    abstract fun onCallState(prm: OnCallStateParam?)
    abstract fun onCallMediaState(prm: OnCallMediaStateParam?)
    abstract fun onCallMediaEvent(prm: OnCallMediaEventParam?)

    /** 1xx rings, 2xx confirms the call with one active audio stream, 3xx-6xx rejects it. */
    fun answer(prm: CallOpParam) {
        check(state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING || state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            "call $id is not ringing"
        }
        lastStatusCode = prm.statusCode
        when {
            prm.statusCode >= 300 -> changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            prm.statusCode >= 200 -> {
                changeState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
                media += CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE,
                    pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING)
                onCallMediaState(OnCallMediaStateParam())
            }
            else -> changeState(pjsip_inv_state.PJSIP_INV_STATE_EARLY)
        }
    }

    /** The remote party hangs up (a BYE from the network). */
    fun receiveHangup() {
        check(state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) { "call $id is not up" }
        changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
    }

    private fun changeState(newState: Int) {
        state = newState
        onCallState(OnCallStateParam())
    }

    /**
     * Every audio index yields the same single AudioMedia here, whereas pjsua2 gives each audio
     * stream its own conference port.
     */
    fun getAudioMedia(medIdx: Int): AudioMedia {
        check(media[medIdx].type == pjmedia_type.PJMEDIA_TYPE_AUDIO) { "media $medIdx is not audio" }
        return audio
    }

    fun dump(withMedia: Boolean, indent: String) = indent + "Call $id ${info.stateText} $remoteUri (last status $lastStatusCode)" +
        if (withMedia) media.joinToString("") { "\n$indent  media type ${it.type} status ${it.status}" } else ""
}
