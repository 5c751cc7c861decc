/*
 * Prints each pjsua2 log entry's message to standard output.
 */
package com.dalmeren.hm

import org.pjsip.pjsua2.LogEntry
import org.pjsip.pjsua2.LogWriter

class MyLogWriter : LogWriter() {
    override fun write(entry: LogEntry) {
        println(entry.msg)
    }
}
