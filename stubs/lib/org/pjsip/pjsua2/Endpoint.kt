// Stands in for pjsua2 (org.pjsip.pjsua2, the SWIG Java API of pjsip, which no registry serves): the endpoint, its
// log writer and sound devices. No network and no sound: it keeps the library's state and hands log lines to the writer.
package org.pjsip.pjsua2

class LogEntry(val level: Int, val msg: String)

abstract class LogWriter {
    abstract fun write(entry: LogEntry)
}

class LogConfig {
    var writer: LogWriter? = null
}

class EpConfig {
    var logConfig = LogConfig()
}

class TransportConfig

/** A conference port; keeps the ports it transmits to. */
class AudioMedia {
    val transmitsTo = mutableListOf<AudioMedia>()

    fun startTransmit(sink: AudioMedia) {
        transmitsTo += sink
    }
}

class AudDevManager {
    val captureDevMedia = AudioMedia()
    val playbackDevMedia = AudioMedia()
}

class VideoPreview(deviceId: Int) {
    /** The stand-in has no camera, so there is no preview to stop: stopping does nothing. */
    fun stop() {}
}

class Endpoint {
    private var state = "NULL"
    private var writer: LogWriter? = null
    private val transports = mutableListOf<Int>()
    private val audDevManager = AudDevManager()

    fun libCreate() {
        check(state == "NULL") { "pjsua already created" }
        state = "CREATED"
    }

    fun libInit(prmEpConfig: EpConfig) {
        check(state == "CREATED") { "pjsua not created" }
        writer = prmEpConfig.logConfig.writer
        state = "INIT"
        utilLogWrite(4, "Endpoint", "endpoint initialized")
    }

    fun transportCreate(type: Int, cfg: TransportConfig): Int {
        check(state == "INIT" || state == "RUNNING") { "pjsua not initialized" }
        transports += type
        utilLogWrite(4, "Endpoint", "SIP transport type $type created")
        return transports.size - 1
    }

    fun libStart() {
        check(state == "INIT" && transports.isNotEmpty()) { "pjsua not initialized or without transport" }
        state = "RUNNING"
        libStarted = true
        utilLogWrite(4, "Endpoint", "endpoint started")
    }

    fun audDevManager() = audDevManager

    fun utilLogWrite(prmLevel: Int, thisFile: String, msg: String) {
        writer?.write(LogEntry(prmLevel, "$thisFile $msg"))
    }

    companion object {
        internal var libStarted = false
    }
}
