package com.dalmeren.hm

import android.content.Context
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stub.api.ApiServer

/** The API stand-in for the tests: one server a run, the app pointed at it before its first call. */
object TestApi {
    val server: ApiServer by lazy {
        ApiServer().start().also { System.setProperty("hm.api.url", it.url); System.setProperty("hm.files.url", it.url) }
    }

    fun reset() = server.reset()

    /** Stores a seed user as LoginActivity does after a successful sign-in. */
    fun signIn(context: Context, userId: Int) {
        val user = server.db.getAsJsonArray("users").map { it.asJsonObject }.first { it.get("id").asInt == userId }
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
            .putInt("currentUserId", userId)
            .putString("currentUserName", user.get("firstName").asString)
            .putString("currentUserLastName", user.get("lastName").asString)
            .putString("currentEmail", user.get("email").asString)
            .putString("currentUserRole", user.get("roleName").asString)
            .commit()
    }

    /** Runs the main looper until the condition holds, as the app's calls answer on other threads. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s")
            Thread.sleep(10)
        }
    }
}
