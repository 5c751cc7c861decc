package com.dalmeren.hm

/** Holds the video window a call screen shows (SipState keeps one for the local preview, one for the remote video). */
class VideoSurfaceHandler {
    /** The pjsua video window id, -1 when there is none. */
    var videoWindowId = -1

    fun resetVideoWindow() {
        videoWindowId = -1
    }
}
