package com.dalmeren.hm.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dalmeren.hm.R

/**
 * Hosts the job card navigation graph (res/xml/jobcard_nav_graph.xml): the job card list, then a
 * card's activities.
 */
class JobCardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_card)
    }
}
