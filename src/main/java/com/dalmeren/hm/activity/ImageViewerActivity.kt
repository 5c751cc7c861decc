package com.dalmeren.hm.activity

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.dalmeren.hm.R
import com.bumptech.glide.Glide

import java.io.File

/**
 * Shows one image full screen: "imageUrl" (a URL, from MessagesAdapter) through Glide, or
 * "imageUri" (a file holding Base64 text, from MessageAdapter) decoded to a bitmap.
 */
class ImageViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)
        val imageView: ImageView = findViewById(R.id.fullImageView)

        val imageUrl = intent.getStringExtra("imageUrl")
        val imageUri = intent.getStringExtra("imageUri")
        if (imageUrl != null) {
            Glide.with(this).load(imageUrl).into(imageView)
        } else if (imageUri != null) {
            val base64Image = File(Uri.parse(imageUri).path!!).readText()
            val bytes = Base64.decode(base64Image, Base64.DEFAULT)
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        }
    }
}
