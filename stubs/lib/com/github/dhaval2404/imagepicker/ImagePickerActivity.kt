// Stand-in for com.github.dhaval2404.imagepicker.ImagePickerActivity (the "ImagePicker" library's
// screen): opens the system image picker; with crop, size or compress options it returns a JPEG in
// the cache directory, otherwise the picked Uri itself, in data.data. Must be declared in the manifest.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(pick, PICK_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picked = data?.data
        if (requestCode == PICK_REQUEST && resultCode == RESULT_OK && picked != null) {
            try {
                setResult(RESULT_OK, Intent().setData(process(picked)))
            } catch (e: IOException) {
                setResult(RESULT_CANCELED)
            }
        }
        finish()
    }

    private fun process(uri: Uri): Uri {
        val maxKb = intent.getIntExtra(ImagePicker.EXTRA_MAX_SIZE_KB, 0)
        val maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0)
        val maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0)
        val cropSquare = intent.getBooleanExtra(ImagePicker.EXTRA_CROP_SQUARE, false)
        if (maxKb <= 0 && maxWidth <= 0 && !cropSquare) return uri

        var bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Cannot decode $uri")
        if (cropSquare) {
            val side = minOf(bitmap.width, bitmap.height)
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        }
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.width > maxWidth || bitmap.height > maxHeight)) {
            val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        }
        // Lower the JPEG quality step by step until the file fits in maxKb.
        var quality = 100
        var bytes: ByteArray
        do {
            bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
            quality -= 10
        } while (maxKb > 0 && bytes.size > maxKb * 1024 && quality > 0)
        val file = File(cacheDir, "IMG_${System.currentTimeMillis()}.jpg")
        file.writeBytes(bytes)
        return Uri.fromFile(file)
    }

    private companion object {
        const val PICK_REQUEST = 1
    }
}
