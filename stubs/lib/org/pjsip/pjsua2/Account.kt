// Stands in for pjsua2 (org.pjsip.pjsua2, the SWIG Java API of pjsip, which no registry serves): the account. No
// network: receiveIncomingCall is what the network would do, handing the account an incoming call.
package org.pjsip.pjsua2

class AccountConfig {
    var idUri = ""
}

class OnIncomingCallParam {
    var callId = 0
}

abstract class Account {
    internal val calls = mutableMapOf<Int, Call>()
    internal val remoteUris = mutableMapOf<Int, String>()
    internal var config: AccountConfig? = null
    private var nextCallId = 0

    fun create(accCfg: AccountConfig) {
        check(Endpoint.libStarted) { "pjsua not started" }
        config = accCfg
    }

    abstract fun onIncomingCall(prm: OnIncomingCallParam)

    /** An INVITE from remoteUri arrives: returns the Call the app made for it, if any. */
    fun receiveIncomingCall(remoteUri: String): Call? {
        checkNotNull(config) { "account not created" }
        val id = nextCallId++
        remoteUris[id] = remoteUri
        onIncomingCall(OnIncomingCallParam().also { it.callId = id })
        return calls[id]
    }
}
