// Stand-in for com.theartofdev.edmodo.cropper.CropImage (the "Android Image Cropper" library, not
// served by any registry): the members the app calls. There is no cropping screen: CropImageActivity
// returns the whole source image, copied to a file, as the crop result.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    internal const val CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR"

    @JvmStatic
    fun activity(uri: Uri) = ActivityBuilder(uri)

    /** The result CropImageActivity sent back: the cropped image's file Uri, or the error. */
    @JvmStatic
    fun getActivityResult(data: Intent?) =
        ActivityResult(data?.data ?: Uri.EMPTY, data?.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR) as? Exception)

    class ActivityBuilder(source: Uri) {
        private val intent = Intent().setData(source)

        fun setGuidelines(guidelines: CropImageView.Guidelines) = apply {
            intent.putExtra("CROP_IMAGE_EXTRA_GUIDELINES", guidelines.name)
        }

        fun start(activity: Activity) = activity.startActivityForResult(
            Intent(intent).setClass(activity, CropImageActivity::class.java), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
    }

    class ActivityResult(val uri: Uri, val error: Exception?)
}
