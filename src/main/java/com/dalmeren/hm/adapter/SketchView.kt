/*
 * Provides freehand drawing over an optional background image. Touch events build Paths smoothed
 * with quadratic curves. When the finger lifts, each finished path is stored with a copy of the
 * current paint, so later colour or size changes reach only new strokes. onDraw paints the scaled
 * background, then the stored strokes, then the stroke in progress. getBitmap renders the whole
 * view into a bitmap, and rotateBitmapIfRequired turns an image upright using its EXIF
 * orientation.
 */
package com.dalmeren.hm.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import java.io.IOException

class SketchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var bitmap: Bitmap? = null
    /**
     * When set, each finished stroke is also painted straight onto bitmap at finger lift.
     */
    private var drawCanvas: Canvas? = null
    private var backgroundBitmap: Bitmap? = null
    private var scaledBackgroundBitmap: Bitmap? = null // Scaled background image
    private var lastTouchX: Float = 0.0f
    private var lastTouchY: Float = 0.0f
    private val drawPaint: Paint = Paint().apply {
        isAntiAlias = true
        isDither = true
        color = Color.YELLOW // Drawing color
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 15f // Line thickness
    }
    private var path: Path = Path()
    private val paths = mutableListOf<Pair<Path, Paint>>()
    /**
     * Moves shorter than 4 pixels on both axes are ignored, which drops jitter and keeps paths
     * small.
     */
    private val touchTolerance = 4f
    private val dirtyRect = RectF()

    fun setBackgroundImage(background: Bitmap) {
        Log.d("SketchView", "Setting background image")
        if (width > 0 && height > 0) {
            Log.d("SketchView", "View dimensions are valid, width: $width, height: $height")
            // The image is stretched to exactly the view's width and height, so its aspect ratio
            // is not kept.
            scaledBackgroundBitmap = Bitmap.createScaledBitmap(background, width, height, true)
            invalidate()
        } else {
            Log.d("SketchView", "View dimensions not ready, waiting for layout")
            // Before layout, width and height are 0 and createScaledBitmap would throw, so scaling
            // waits for the first layout, and the listener removes itself so it runs once.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    Log.d("SketchView", "View dimensions ready, width: $width, height: $height")
                    scaledBackgroundBitmap = Bitmap.createScaledBitmap(background, width, height, true)
                    invalidate()
                }
            })
        }
    }

    fun clearBackgroundImage() {
        scaledBackgroundBitmap = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        scaledBackgroundBitmap?.let {
            canvas.drawBitmap(it, 0f, 0f, null)
        }
        for ((path, paint) in paths) {
            canvas.drawPath(path, paint)
        }
        // The stroke in progress is drawn last, on top, with the live drawPaint.
        canvas.drawPath(path, drawPaint)
    }

    fun setPenColor(color: Int) {
        // Changes the stroke in progress and later strokes, but finished strokes keep their own
        // paint copies.
        drawPaint.color = color
    }

    fun setPenSize(size: Float) {
        drawPaint.strokeWidth = size
    }

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        invalidate()
    }

    /**
     * Creates an ARGB_8888 bitmap of the view's size only if none exists, then draws the
     * background and strokes into it; a bitmap given to setBitmap must be mutable, since Canvas
     * rejects immutable ones.
     */
    fun getBitmap(): Bitmap {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            drawCanvas = Canvas(bitmap!!)
        }
        val canvas = Canvas(bitmap!!)
        this.draw(canvas)
        return bitmap!!
    }

    private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        // The filter flag smooths the result, and rotating by 90 or 270 swaps width and height.
        return Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
    }

    @Throws(IOException::class)
    fun rotateBitmapIfRequired(context: Context, img: Bitmap, selectedImage: Uri): Bitmap {
        val input = context.contentResolver.openInputStream(selectedImage)
        // use closes the stream once the EXIF data is read, and img itself is not read from it.
        val ei = input!!.use { ExifInterface(it) }
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        // Only the three pure rotations are handled, so mirrored or unknown orientations return
        // img unchanged.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(img, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img, 270)
            else -> img
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touchX = event.x
        val touchY = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                path = Path()
                path.moveTo(touchX, touchY)
                lastTouchX = touchX
                lastTouchY = touchY
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = Math.abs(touchX - lastTouchX)
                val dy = Math.abs(touchY - lastTouchY)
                if (dx >= touchTolerance || dy >= touchTolerance) {
                    // The last point is the control point and the midpoint is the end point, so
                    // from (0,0) a touch at (10,4) curves to (5,2).
                    path.quadTo(lastTouchX, lastTouchY, (touchX + lastTouchX) / 2, (touchY + lastTouchY) / 2)
                    lastTouchX = touchX
                    lastTouchY = touchY
                }
            }
            MotionEvent.ACTION_UP -> {
                // The stroke ends at the last accepted point, not at the lift position.
                path.lineTo(lastTouchX, lastTouchY)
                drawCanvas?.drawPath(path, drawPaint)
                // The Paint is copied so this stroke keeps its colour and width.
                paths.add(Pair(path, Paint(drawPaint)))
                // A fresh path stops onDraw from drawing the finished stroke a second time with
                // drawPaint.
                path = Path()
            }
            else -> return false
        }

        // The redraw region spans the last recorded point and this event's position, truncated to
        // whole pixels by toInt.
        dirtyRect.left = Math.min(lastTouchX, touchX)
        dirtyRect.right = Math.max(lastTouchX, touchX)
        dirtyRect.top = Math.min(lastTouchY, touchY)
        dirtyRect.bottom = Math.max(lastTouchY, touchY)
        invalidate(dirtyRect.left.toInt(), dirtyRect.top.toInt(), dirtyRect.right.toInt(), dirtyRect.bottom.toInt())
        return true
    }
}
