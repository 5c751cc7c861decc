/*
 * Tests the settings screen for user 3, who is signed in by setUp: the profile header, the privacy
 * link, the password dialog, profile edits, sign-out, and an update retried after the network
 * drops. editProfile opens the settings and taps edit_profile, then idles the main looper so the
 * editor's fields exist before the test reads them. The retry test stops the test server, checks
 * that the update shows the offline toast and hides the progress bar, then restarts the server on
 * the same port. It then sends a connectivity broadcast and expects the queued update to reach the
 * server exactly once.
 */
package com.dalmeren.hm

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.dalmeren.hm.activity.LoginActivity
import com.dalmeren.hm.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn(context, 3)
    }

    /** Opens the settings and goes on to the profile editor. */
    private fun editProfile(): SettingActivity {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.edit_profile).performClick()
        // Idling the main looper runs the posted work that brings up the profile editor.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun settingsShowTheUserAndTheProfileUpdateReachesTheServer() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // The header shows the signed-in fixture user's name and email.
        assertEquals("Ravi Kumar", activity.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals("tech1@hm.test", activity.findViewById<TextView>(R.id.user_email).text.toString())

        activity.findViewById<View>(R.id.privacyPolicyView).performClick()
        // The privacy policy row opens an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<View>(R.id.change_password).performClick()
        val passwords = ShadowDialog.getLatestDialog()
        assertTrue(passwords.isShowing)
        passwords.findViewById<View>(R.id.cancel_button).performClick()
        // The password dialog's cancel button dismisses it.
        assertFalse(passwords.isShowing)

        activity.findViewById<View>(R.id.edit_profile).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val firstName = activity.findViewById<EditText>(R.id.first_name)
        // The editor is pre-filled with the stored first name before it is changed.
        assertEquals("Ravi", firstName.text.toString())
        firstName.setText("Ravindra")
        activity.findViewById<EditText>(R.id.mobile_number).setText("0501234567")
        activity.findViewById<View>(R.id.update).performClick()
        // The signOut view reappearing is taken as the sign that the screen has returned from the
        // editor to the settings page after the update.
        TestApi.await { activity.findViewById<View>(R.id.signOut) != null }
        val sent = TestApi.server.requests("updateUserDetails").single()
        assertEquals("3", sent.get("id").asString)
        // users[2] is the record with id 3, so the new name and mobile number must have been
        // written into the server's data.
        assertEquals("Ravindra", TestApi.server.db.getAsJsonArray("users")[2].asJsonObject.get("firstName").asString)
        assertEquals("0501234567", TestApi.server.db.getAsJsonArray("users")[2].asJsonObject.get("mobileNo").asString)

        activity.findViewById<View>(R.id.signOut).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The default passed here is true, so the assertion fails if the isLoggedIn key is merely
        // missing rather than set to false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isLoggedIn", true))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFailedUpdateIsSentAgainWhenTheNetworkReturns() {
        val activity = editProfile()
        // Keeps the port so the server can come back on the same URL the app is using.
        val port = URI(TestApi.server.url).port
        TestApi.server.stop()
        try {
            activity.findViewById<View>(R.id.update).performClick()
            TestApi.await { ShadowToast.getTextOfLatestToast() == "No internet connection. Will retry when connected." }
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
        } finally {
            // Restarting in finally brings the server back even when an assertion inside the try
            // fails.
            TestApi.server.start(port)
        }
        // While offline the update never reached the server.
        assertTrue(TestApi.server.requests("updateUserDetails").isEmpty())

        // The connectivity broadcast triggers the retry, and the one updateUserDetails request
        // that follows carries id "3".
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        TestApi.await { activity.findViewById<View>(R.id.signOut) != null }
        assertEquals("3", TestApi.server.requests("updateUserDetails").single().get("id").asString)
    }
}
