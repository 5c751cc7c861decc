/*
 * Answers each incoming SIP call, keeping the first one as the current call in SipState and
 * turning away any others as busy.
 */
package com.dalmeren.hm

import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.pjsip_status_code

class MyAccount : Account() {
    override fun onIncomingCall(prm: OnIncomingCallParam) {
        val phoneActivity = PhoneActivity()
        phoneActivity.showIncomingCallNotification()
        val call = MyCall(SipState.acc, prm.callId)
        val ansPrm = CallOpParam(true)
        // With no current call the reply is 200 OK. With a call already set it is 486 Busy Here,
        // and the new call is not stored.
        ansPrm.statusCode=if (SipState.call==null) pjsip_status_code.PJSIP_SC_OK else pjsip_status_code.PJSIP_SC_BUSY_HERE
        try {
            call.answer(ansPrm)
            if (SipState.call == null) {
                SipState.call = call
            }
        } catch (e: Exception) {
            println(e)
        }
    }
}
