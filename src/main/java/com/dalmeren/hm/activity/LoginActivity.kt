/*
 * Signs the user in and routes to the dashboard. A true "isLoggedIn" flag in the default
 * preferences skips the login screen. Otherwise the button posts the credentials, and a reply with
 * result_code 0 saves the profile to "MyPrefs", sets the flag and opens the dashboard. Any other
 * reply shows an error on the screen. The profile and the flag live in two different preference
 * files.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.model.LoginData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The launcher. Signs in with e-mail, password and the app's version; a signed-in user goes
 * straight to the dashboard.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before setContentView, so a signed-in start never inflates the login layout. The
        // return keeps onCreate from reaching views that do not exist.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isLoggedIn", false)) {
            openDashboard()
            return
        }
        setContentView(R.layout.activity_login)
        val email = findViewById<EditText>(R.id.email)
        val password = findViewById<EditText>(R.id.password)
        errorText = findViewById(R.id.loginError)
        findViewById<Button>(R.id.loginButton).setOnClickListener {
            // Only the e-mail is trimmed; the password is sent as typed, spaces included.
            signIn(email.text.toString().trim(), password.text.toString())
        }
    }

    private fun signIn(email: String, password: String) {
        // A null versionName is sent as "".
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        RetrofitClient.instance.signIn(email, password, version).enqueue(object : Callback<LoginData> {
            override fun onResponse(call: Call<LoginData>, response: Response<LoginData>) {
                val data = response.body()
                // A non-2xx reply has a null body, so it falls to the else branch, for example
                // "Sign-in failed (500)". A parsed reply with a nonzero code shows its result_text
                // instead.
                if (data != null && data.result_code == 0) {
                    saveUser(data)
                    openDashboard()
                } else {
                    errorText.text = data?.result_text ?: "Sign-in failed (${response.code()})"
                }
            }

            override fun onFailure(call: Call<LoginData>, t: Throwable) {
                errorText.text = "Error: ${t.message}"
            }
        })
    }

    private fun saveUser(data: LoginData) {
        getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
            .putInt("currentUserId", data.id)
            .putString("currentUserName", data.firstName)
            .putString("currentUserLastName", data.lastName)
            .putString("currentEmail", data.email)
            .putString("currentMobile", data.mobileNo)
            .putString("currentGender", data.gender)
            .putString("currentUserRole", data.roleName)
            .apply()
        // Set only after the profile is saved, so the shortcut in onCreate finds currentUserId in
        // place. apply writes in the background.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isLoggedIn", true).apply()
    }

    private fun openDashboard() {
        startActivity(Intent(this, DashBoardActivity::class.java))
        // finish drops the login screen, so Back from the dashboard does not return to it.
        finish()
    }
}
