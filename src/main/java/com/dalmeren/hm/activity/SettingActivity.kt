package com.dalmeren.hm.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dalmeren.hm.R

/**
 * Hosts the settings navigation graph (res/xml/setting_nav_graph.xml, named in the layout's
 * NavHostFragment): SettingFragment and EditProfileFragment.
 */
class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
    }
}
