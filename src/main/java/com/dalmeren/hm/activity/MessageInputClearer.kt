/*
 * Callback that ignores its argument and empties messageInputEditText.
 */
package com.dalmeren.hm.activity


object MessageInputClearer : (Any?) -> Unit {

    override fun invoke(newMessage: Any?) {
        messageInputEditText.setText("")
    }
}
