// Stand-in for com.github.dhaval2404.imagepicker.ImagePicker (the "ImagePicker" library, not served
// by any registry): the builder members the app calls. As in the library, the intent opens
// ImagePickerActivity, which opens the system image picker and returns the picked image's Uri in
// data.data, cropped, scaled and compressed as asked. The library's camera choice is not offered:
// the image always comes from the system picker.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

object ImagePicker {
    internal const val EXTRA_GALLERY_ONLY = "extra.gallery_only"
    internal const val EXTRA_CROP_SQUARE = "extra.crop_square"
    internal const val EXTRA_MAX_SIZE_KB = "extra.max_size_kb"
    internal const val EXTRA_MAX_WIDTH = "extra.max_width"
    internal const val EXTRA_MAX_HEIGHT = "extra.max_height"

    @JvmStatic
    fun with(activity: Activity) = Builder(activity)

    @JvmStatic
    fun with(fragment: Fragment) = Builder(fragment.requireActivity())

    class Builder(private val activity: Activity) {
        private val intent = Intent(activity, ImagePickerActivity::class.java)

        fun galleryOnly() = apply { intent.putExtra(EXTRA_GALLERY_ONLY, true) }

        fun cropSquare() = apply { intent.putExtra(EXTRA_CROP_SQUARE, true) }

        /** Final image size at most [maxSize] KB. */
        fun compress(maxSize: Int) = apply { intent.putExtra(EXTRA_MAX_SIZE_KB, maxSize) }

        fun maxResultSize(width: Int, height: Int) = apply {
            intent.putExtra(EXTRA_MAX_WIDTH, width).putExtra(EXTRA_MAX_HEIGHT, height)
        }

        fun createIntent(onResult: (Intent) -> Unit) = onResult(Intent(intent))

        fun start(reqCode: Int) = activity.startActivityForResult(Intent(intent), reqCode)
    }
}
