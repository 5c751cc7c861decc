/*
 * Shows the image decoded from the file at the "filePath" extra, full screen.
 */
package com.dalmeren.hm.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.dalmeren.hm.R

/**
 * Shows the image saved at the "filePath" extra full screen.
 */
class ImagePreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        val filePath = intent.getStringExtra("filePath")
        // If the file can't be decoded, decodeFile returns null and the view stays blank.
        findViewById<ImageView>(R.id.preview_image).setImageBitmap(BitmapFactory.decodeFile(filePath))
    }
}
