/*
 * Lets the user draw a sketch, either on a blank canvas or on top of a photo taken with the camera
 * or picked from the gallery, and hands the picture back to the launching screen as a PNG file
 * path. Two drawing views are kept: signatureViews is used until an image loads, and
 * handleImageResult then hides it and shows signatureView with the photo as its background. The
 * image flow runs from selectImage through the camera permission check or gallery picker, into
 * onActivityResult, then into handleImageResult, which fixes the EXIF rotation. currentPhotoUri is
 * the state shared between openCamera and the later camera result, and it survives recreation
 * through the saved instance state. On submit, uploadSketch picks the bitmap from whichever canvas
 * is visible, writes it to the cache directory, and finishes with the path and the caller's
 * imageViewId.
 */
package com.dalmeren.hm.activity

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalmeren.hm.R
import com.dalmeren.hm.adapter.SketchView
import com.github.dhaval2404.imagepicker.ImagePicker
import com.kyanogen.signatureview.SignatureView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class SketchDrawActivityForChat : AppCompatActivity() {

    /**
     * Drawing view used while no image is loaded; its visibility is what uploadSketch uses to tell
     * which canvas holds the picture.
     */
    private lateinit var signatureViews: SignatureView
    /**
     * Drawing view that receives a loaded photo as its background; handleImageResult makes it
     * visible and hides signatureViews.
     */
    private lateinit var signatureView: SketchView

    private lateinit var submitSketch: ImageView
    private lateinit var backButton: ImageView
    private lateinit var paintAndBrush: LinearLayout
    private lateinit var eraser: LinearLayout
    private lateinit var undo: LinearLayout
    private lateinit var revert: LinearLayout
    private lateinit var uploadImage: LinearLayout
    private lateinit var brownColor: Button
    private lateinit var redColor: Button
    private lateinit var orangeColor: Button
    private lateinit var yellowColor: Button
    private lateinit var greenColor: Button
    private lateinit var skyBlueColor: Button
    private lateinit var darkBlueColor: Button
    private lateinit var whiteColor: Button
    private lateinit var purpleColor: Button
    private lateinit var beachColor: Button
    private lateinit var grayColor: Button
    private lateinit var blackColor: Button



    /**
     * Last-in-first-out snapshots: undoAction pushes onto the end and revertAction pops from the
     * end.
     */
    private val undoStack: MutableList<Bitmap> = mutableListOf()
    private val REQUEST_CODE_PICK_IMAGE = 1001
    /**
     * Used both as the permission request code and as the camera activity request code. The two
     * results arrive in different callbacks, onRequestPermissionsResult and onActivityResult, so
     * they do not clash.
     */
    private val REQUEST_CODE_CAMERA_PERMISSION = 1002
    /**
     * Set only by openCamera or restored in onCreate, and read when the camera result arrives. It
     * stays uninitialized if no photo has been started.
     */
    private lateinit var currentPhotoUri: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sketch_draw_chat)
        // Restored before the listeners exist. When the bundle has no URI, the field stays
        // uninitialized.
        savedInstanceState?.getParcelable<Uri>("currentPhotoUri")?.let { currentPhotoUri = it }

        initializeViews()
        setupListeners()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera may return to a recreated screen, which reads the photo's URI back in onCreate.
        if (::currentPhotoUri.isInitialized) outState.putParcelable("currentPhotoUri", currentPhotoUri)
    }

    private fun initializeViews() {
        signatureViews = findViewById(R.id.signature_views)
        signatureView = findViewById(R.id.signature_view)
        submitSketch = findViewById(R.id.submit_sketch_chat)
        backButton = findViewById(R.id.back_button_chat)
        paintAndBrush = findViewById(R.id.paint_and_brush_chat)
        eraser = findViewById(R.id.eracer_chat)
        undo = findViewById(R.id.undo_chat)
        revert = findViewById(R.id.revert_chat)
        uploadImage = findViewById(R.id.uplod_image_chat)
        brownColor = findViewById(R.id.brown_color)
        redColor = findViewById(R.id.red_color)
        orangeColor = findViewById(R.id.orange_color)
        yellowColor = findViewById(R.id.yellow_color)
        greenColor = findViewById(R.id.green_color)
        skyBlueColor = findViewById(R.id.sky_blue_color)
        darkBlueColor = findViewById(R.id.dark_blue_color)
        whiteColor = findViewById(R.id.white_color)
        purpleColor = findViewById(R.id.purple)
        beachColor = findViewById(R.id.beach_color)
        grayColor = findViewById(R.id.gray_color)
        blackColor = findViewById(R.id.black_color)
    }

    /**
     * Each palette button goes through setPenColor, so the color reaches both canvases and the
     * current pen size is left unchanged.
     */
    private fun setupListeners() {
        brownColor.setOnClickListener {
            setPenColor(Color.parseColor("#A52A2A"))
        }
        redColor.setOnClickListener {
            setPenColor(Color.parseColor("#FF0000"))
        }
        orangeColor.setOnClickListener {
            setPenColor(Color.parseColor("#FFA500"))
        }
        yellowColor.setOnClickListener {
            setPenColor(Color.parseColor("#FFFF00"))
        }
        greenColor.setOnClickListener {
            setPenColor(Color.parseColor("#008000"))
        }
        skyBlueColor.setOnClickListener {
            setPenColor(Color.parseColor("#87CEEB"))
        }
        darkBlueColor.setOnClickListener {
            setPenColor(Color.parseColor("#0000FE"))
        }
        whiteColor.setOnClickListener {
            setPenColor(Color.parseColor("#FFFFFF"))
        }
        purpleColor.setOnClickListener {
            setPenColor(Color.parseColor("#990099"))
        }
        beachColor.setOnClickListener {
            setPenColor(Color.parseColor("#FF6766"))
        }
        grayColor.setOnClickListener {
            setPenColor(Color.parseColor("#787878"))
        }
        blackColor.setOnClickListener {
            setPenColor(Color.parseColor("#000000"))
        }
        backButton.setOnClickListener {
            finish()

        }

        submitSketch.setOnClickListener {
            uploadSketch()
        }
        paintAndBrush.setOnClickListener {
            selectBrush()
        }

        eraser.setOnClickListener {
            selectEraser()
        }

        undo.setOnClickListener {
            Toast.makeText(this,"This feature will be available soon",Toast.LENGTH_SHORT).show()

        }

        revert.setOnClickListener {
            Toast.makeText(this,"This feature will be available soon",Toast.LENGTH_SHORT).show()

        }

        uploadImage.setOnClickListener {
            selectImage()
        }
    }
    /**
     * The clicked index selects a label, and the when block dispatches on that label text.
     * Renaming an entry in options means changing the matching branch too.
     */
    private fun selectImage() {
        val options = arrayOf("Take Photo", "Choose from Gallery", "Cancel")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select Image")
        builder.setItems(options) { dialog, item ->
            when {
                // The camera is opened only after checkCameraPermission confirms or requests the
                // CAMERA permission.
                options[item] == "Take Photo" -> checkCameraPermission()
                options[item] == "Choose from Gallery" -> openGallery()
                options[item] == "Cancel" -> dialog.dismiss()
            }
        }
        builder.show()
    }

    private fun cropImage(uri: Uri) {
        CropImage.activity(uri)
            .setGuidelines(CropImageView.Guidelines.ON)
            .start(this)
    }


    /**
     * Rotates about the origin into a new filtered bitmap. For 90 or 270 degrees, width and height
     * swap, so 4000x3000 becomes 3000x4000.
     */
    private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        return Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
    }

    /**
     * Opens the URI twice: once here to decode the pixels, and once in rotateBitmapIfRequired to
     * read EXIF. A null URI, a null stream, an undecodable image, FileNotFoundException and
     * IOException are each only logged, and the shown canvas stays as it was.
     */
    private fun handleImageResult(imageUri: Uri?) {
        imageUri?.let {
            try {
                val inputStream = contentResolver.openInputStream(it)
                if (inputStream != null) {
                    // use closes the stream after decoding. decodeStream returns null when the
                    // data is not an image, which leads to the else branch.
                    val imageBitmap = inputStream.use { stream -> BitmapFactory.decodeStream(stream) }
                    if (imageBitmap != null) {
                        // Runs before the canvases are switched, so a failure while reading EXIF
                        // leaves the previous canvas visible.
                        val rotatedBitmap = rotateBitmapIfRequired(this, imageBitmap, it)

                        Log.d("SketchDrawActivity", "Setting new image as background")
                        signatureViews.visibility = View.GONE
                        signatureView.visibility = View.VISIBLE
                        // Removes the old background now; the new one is set only after the next
                        // layout pass.
                        signatureView.clearBackgroundImage()

                        // Wait for layout so the view has its size before the background is set
                        signatureView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                signatureView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                Log.d("SketchDrawActivity", "View dimensions ready, setting background image")
                                signatureView.setBackgroundImage(rotatedBitmap)
                            }
                        })
                    } else {
                        Log.e("SketchDrawActivity", "Failed to decode bitmap from URI: $it")
                    }
                } else {
                    Log.e("SketchDrawActivity", "InputStream is null for URI: $it")
                }
            } catch (e: FileNotFoundException) {
                Log.e("SketchDrawActivity", "FileNotFoundException for URI: $it", e)
            } catch (e: IOException) {
                Log.e("SketchDrawActivity", "IOException when handling image result", e)
            }
        } ?: Log.e("SketchDrawActivity", "Image URI is null")
    }

    /**
     * The first stream was consumed by decoding, so EXIF is read from a fresh stream. A missing
     * tag defaults to ORIENTATION_NORMAL. Only the 90, 180 and 270 tags rotate; every other value
     * returns img unchanged.
     */
    @Throws(IOException::class)
    private fun rotateBitmapIfRequired(context: Context, img: Bitmap, selectedImage: Uri): Bitmap {
        val input = context.contentResolver.openInputStream(selectedImage)
        val ei = input!!.use { ExifInterface(it) }
        val orientation =
            ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(img, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img, 270)
            else -> img
        }
    }
    /**
     * Handles three requests: a gallery pick and a camera capture both load a background image,
     * and a crop result finishes the screen directly.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The gallery picker returns the chosen image's URI in data.data.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            val imageUri = data?.data
            handleImageResult(imageUri)
        } else if (requestCode == REQUEST_CODE_CAMERA_PERMISSION && resultCode == RESULT_OK) {
            // With EXTRA_OUTPUT the camera writes to the URI and returns no data, so the URI comes
            // from currentPhotoUri. That field is set in openCamera and kept across a recreation.
            handleImageResult(currentPhotoUri)
        }

        // A separate if rather than an else-if, so it is checked independently of the two image
        // branches above.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                val resultUri: Uri = result.uri
                // Uses the same result keys as uploadSketch: the cropped file's path and the
                // imageViewId copied from the launching intent.
                val resultIntent = Intent().apply {
                    putExtra("filePath", resultUri.path)
                    putExtra("imageViewId", intent.getIntExtra("imageViewId", -1))
                }
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so only the first grant is checked. A denial or an
        // empty result opens nothing.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        }
    }

    private fun checkCameraPermission() {
        // When the permission is already held, the camera opens at once without a dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA_PERMISSION)
        } else {
            openCamera()
        }
    }

    /**
     * Clears any current background, then inserts an empty MediaStore image entry to get a content
     * URI for the camera app to write into. The !! throws if the insert returns null.
     */
    private fun openCamera() {
        signatureView.clearBackgroundImage()
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, "New Picture")
            put(MediaStore.Images.Media.DESCRIPTION, "From your Camera")
        }
        // Must be assigned before the capture starts, since the result only reads it back from
        // this field.
        currentPhotoUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
        }
        startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA_PERMISSION)
    }


    /**
     * The picker reports back through onActivityResult under REQUEST_CODE_PICK_IMAGE.
     */
    private fun openGallery() {
        ImagePicker.with(this)
            .galleryOnly()
            .start(REQUEST_CODE_PICK_IMAGE)
    }

    /**
     * Does nothing when undoStack is empty; otherwise it puts the newest snapshot onto
     * signatureViews.
     */
    private fun revertAction() {
        if (undoStack.isNotEmpty()) {
            val lastBitmap = undoStack.removeAt(undoStack.size - 1)
            signatureViews.setBitmap(lastBitmap)
        }
    }

    /**
     * Snapshots signatureView's bitmap onto undoStack, then clears signatureViews.
     */
    private fun undoAction() {
        undoStack.add(signatureView.getBitmap())
        signatureViews.clearCanvas()
    }

    /**
     * Erasing is drawing in white at the current pen size, on both canvases.
     */
    private fun selectEraser() {
        setPenColor(Color.parseColor("#FFFFFF"))
    }


    /**
     * Resets both canvases to a black pen of size 15. The color buttons change only the color, so
     * this is the way to get back to this size.
     */
    private fun selectBrush() {
        setPenColor(Color.parseColor("#000000"))
        signatureViews.setPenSize(15f)
        signatureView.setPenSize(15f)
    }

    /** Both canvases take the pen, so it holds whichever one is shown, also after an image loads. */
    private fun setPenColor(color: Int) {
        signatureViews.setPenColor(color)
        signatureView.setPenColor(color)
    }

    /**
     * Uses a fixed file name in cacheDir, so each save overwrites the last one. For PNG, which is
     * lossless, the quality argument of 100 is ignored.
     */
    private fun saveBitmapToFile(bitmap: Bitmap): String {
        val file = File(cacheDir, "sketch.png")
        try {
            val outputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return file.absolutePath
    }

    /**
     * GONE on signatureViews means an image was loaded, so the picture is taken from signatureView
     * together with its background. The !! throws if signatureViews returns no bitmap.
     */
    private fun uploadSketch() {
        val finalBitmap = if (signatureViews.visibility == View.GONE) {
            signatureView.getBitmap() // Capture the background image with drawing
        } else {
            signatureViews.getSignatureBitmap()!!
        }

        val filePath = saveBitmapToFile(finalBitmap)
        val resultIntent = Intent().apply {
            putExtra("filePath", filePath)
            // Passed back unchanged from the launching intent, or -1 when that intent carried
            // none.
            putExtra("imageViewId", intent.getIntExtra("imageViewId", -1))
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}
