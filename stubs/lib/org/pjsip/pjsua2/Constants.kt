// Stands in for pjsua2 (org.pjsip.pjsua2, the SWIG Java API of pjsip, which no registry serves): its int constant
// classes, the members the app uses, with pjsip's values.
@file:Suppress("ClassName")

package org.pjsip.pjsua2

object pjsip_inv_state {
    const val PJSIP_INV_STATE_INCOMING = 2
    const val PJSIP_INV_STATE_EARLY = 3
    const val PJSIP_INV_STATE_CONFIRMED = 5
    const val PJSIP_INV_STATE_DISCONNECTED = 6
}

object pjsip_status_code {
    const val PJSIP_SC_OK = 200
    const val PJSIP_SC_BUSY_HERE = 486
}

object pjsip_transport_type_e {
    const val PJSIP_TRANSPORT_UDP = 1
}

object pjmedia_type {
    const val PJMEDIA_TYPE_AUDIO = 1
    const val PJMEDIA_TYPE_VIDEO = 2
}

object pjmedia_dir {
    const val PJMEDIA_DIR_ENCODING = 1
    const val PJMEDIA_DIR_ENCODING_DECODING = 3
}

object pjsua_call_media_status {
    const val PJSUA_CALL_MEDIA_ACTIVE = 1
    const val PJSUA_CALL_MEDIA_REMOTE_HOLD = 3
}

object pjmedia_event_type {
    const val PJMEDIA_EVENT_FMT_CHANGED = 0x48434D46
}
