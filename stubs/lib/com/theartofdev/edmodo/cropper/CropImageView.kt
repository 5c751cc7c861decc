// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (the "Android Image Cropper" library):
// only its Guidelines setting, which the app passes to CropImage.activity(uri).setGuidelines(...).
// With no cropping screen here (see CropImage.kt) the guidelines are not drawn.
package com.theartofdev.edmodo.cropper

class CropImageView private constructor() {
    enum class Guidelines { ON }
}
