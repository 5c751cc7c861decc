// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (the "Android Image Cropper"
// library's screen, which apps declare in their manifest): it has no cropping UI; it copies the whole
// source image to a file in the cache directory and returns that file's Uri as the crop result
// (RESULT_OK), or CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileNotFoundException

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val source = intent.data ?: throw FileNotFoundException("No source image")
            val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            contentResolver.openInputStream(source)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                ?: throw FileNotFoundException("Cannot open $source")
            setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_ERROR, e))
        }
        finish()
    }
}
