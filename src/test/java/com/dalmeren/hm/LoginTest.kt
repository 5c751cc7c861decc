/*
 * Checks the login screen against the test server: a correct password, a wrong one, and a user
 * already marked as signed in. signIn builds LoginActivity, fills the email and password fields
 * and taps the login button, then returns without waiting, so each test waits for its own outcome.
 * A successful login is seen in two places: currentUserId and currentUserRole in MyPrefs, and the
 * isLoggedIn flag in the default shared preferences.
 */
package com.dalmeren.hm

import android.content.Context
import android.preference.PreferenceManager
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.dalmeren.hm.activity.DashBoardActivity
import com.dalmeren.hm.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestApi.reset()

    private fun signIn(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<TextView>(R.id.loginButton).performClick()
        return activity
    }

    @Test
    fun rightPasswordStoresTheUserAndOpensTheDashboard() {
        val user = TestApi.server.db.getAsJsonArray("users")[0].asJsonObject
        // Uses the first fixture user's own email and password, read from the server data.
        val activity = signIn(user.get("email").asString, user.get("password").asString)
        // Finishing the activity marks the end of the login flow, so the next started activity can
        // be read after it.
        TestApi.await { activity.isFinishing }

        assertEquals(DashBoardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        assertEquals(user.get("id").asInt, prefs.getInt("currentUserId", 0))
        assertEquals(user.get("roleName").asString, prefs.getString("currentUserRole", null))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isLoggedIn", false))
        // The login request must be the only loginMobile call, and it carries the version "1.0".
        assertEquals("1.0", TestApi.server.requests("loginMobile").single().get("version").asString)
    }

    @Test
    fun wrongPasswordShowsTheServersText() {
        val user = TestApi.server.db.getAsJsonArray("users")[0].asJsonObject
        val activity = signIn(user.get("email").asString, "wrong")
        val error = activity.findViewById<TextView>(R.id.loginError)
        // The server's message arrives asynchronously, so the test waits for the error text to be
        // filled in.
        TestApi.await { error.text.isNotEmpty() }

        assertEquals("Invalid email or password", error.text.toString())
        assertFalse(activity.isFinishing)
        // A failed login stores nothing: isLoggedIn stays false and currentUserId keeps its
        // default of 0.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isLoggedIn", false))
        assertEquals(0, context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("currentUserId", 0))
    }

    @Test
    fun aSignedInUserGoesStraightToTheDashboard() {
        // commit() writes synchronously, so the flag is in place before the activity reads it at
        // creation.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isLoggedIn", true).commit()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // The activity finishes while it is being set up and starts the dashboard, without any
        // credentials entered.
        assertTrue(activity.isFinishing)
        assertEquals(DashBoardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
