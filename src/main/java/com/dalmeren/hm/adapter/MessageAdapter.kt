/*
 * Binds a list of chat messages to a RecyclerView, picking a sent or received row layout by
 * comparing each message's sender id with the adapter's userId. Each row layout has five sections:
 * text, image, document, location and video. onBindViewHolder checks the message fields in that
 * order, shows the first section that applies and hides the other four. Images and map snapshots
 * arrive as Base64 strings and are decoded during binding. Document thumbnails come from Glide,
 * from a fixed drawable, or from a first-page PDF render on a background thread, and taps start an
 * image viewer, a video player, a map app or an external document viewer.
 */
package com.dalmeren.hm.adapter

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.dalmeren.hm.R
import com.dalmeren.hm.activity.ImageViewerActivity
import com.dalmeren.hm.activity.VideoPlayerActivity
import com.dalmeren.hm.model.Message
import com.bumptech.glide.Glide

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * messageList is kept as the same reference the caller passes in and is read by position, so the
 * caller must notify the adapter after changing it. context inflates rows and starts activities,
 * and loadPdfThumbnail casts it to Activity, so PDF thumbnails only appear when it is one.
 */
class MessageAdapter(
    private val userId: Int,
    private val context: Context,
    private val messageList: ArrayList<Message>,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemViewType returns these values and onCreateViewHolder compares against them; they only
     * need to differ from each other.
     */
    companion object {
        const val ITEM_RECEIVE = 1
        const val ITEM_SENT = 2
    }

    /**
     * Holders are created once per view type and then reused for other positions, which is why
     * onBindViewHolder sets the visibility of every section on each bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Any view type other than ITEM_RECEIVE, ITEM_SENT included, inflates the sent layout.
        return if (viewType == ITEM_RECEIVE) {
            val view: View =
                LayoutInflater.from(context).inflate(R.layout.receive, parent, false)
            ReceivedViewHolder(view)
        } else {
            val view: View = LayoutInflater.from(context).inflate(R.layout.sent, parent, false)
            SentViewHolder(view)
        }
    }

    /**
     * RecyclerView passes positions from 0 up to this size, and getItemViewType and
     * onBindViewHolder index the same list with them.
     */
    override fun getItemCount(): Int {
        return messageList.size
    }

    /**
     * Looks up every view of the sent layout once, when the holder is created. Each id must exist
     * in that layout, because assigning a missing lookup to these non-null properties throws.
     */
    class SentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sentMessageLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.sent_message_layout)
        val sentMessage: TextView = itemView.findViewById<TextView>(R.id.txt_sent_message)
        val sentTimestamp: TextView = itemView.findViewById<TextView>(R.id.txt_sent_timestamp)
        /**
         * Each sent section has its own double-tick view, and it is made visible in the branch
         * that shows that section.
         */
        val doubleTicMsg: ImageView = itemView.findViewById<ImageView>(R.id.doubleTickMsg)

        val sentImageLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.sent_image_layout)
        val sentImage: ImageView = itemView.findViewById<ImageView>(R.id.img_sent)
        val sentTimeImg: TextView = itemView.findViewById<TextView>(R.id.img_sent_timestamp)
        val doubleTickImg: ImageView = itemView.findViewById<ImageView>(R.id.doubleTickImg)

        val sentDocLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.sent_document_layout)
        val sentDoc: ImageView = itemView.findViewById<ImageView>(R.id.img_sent_document)
        val sentDocName: TextView = itemView.findViewById<TextView>(R.id.docName)
        val sentTimeDocs: TextView = itemView.findViewById<TextView>(R.id.doc_sent_timestamp)
        val doubleTickDoc: ImageView = itemView.findViewById<ImageView>(R.id.doubleTickDoc)

        val sentLocationLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.sent_location_layout)
        val sentAddress: TextView = itemView.findViewById<TextView>(R.id.txt_sent_address)
        val sentTimestampLocation: TextView =
            itemView.findViewById<TextView>(R.id.sent_location_timestamp)
        val sentLocationImage: ImageView = itemView.findViewById<ImageView>(R.id.sent_location_img)
        val doubleTickLoc: ImageView = itemView.findViewById<ImageView>(R.id.doubleTickLoc)

        val sentVideoLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.sent_video_layout)
        val sentVideoTimestamp: TextView = itemView.findViewById<TextView>(R.id.sent_video_timestamp)
        val sentVideo: ImageView = itemView.findViewById<ImageView>(R.id.sent_video_img)
        val doubleTickVid: ImageView = itemView.findViewById<ImageView>(R.id.doubleTickVid)
    }

    /**
     * Mirrors the sent holder's sections but has no tick views. receiveDocName, declared last,
     * belongs to the document section.
     */
    class ReceivedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val receivedMsgLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.receive_message_layout)
        val receivedMessage: TextView = itemView.findViewById<TextView>(R.id.txt_receive_message)
        val receivedTimestamp: TextView = itemView.findViewById<TextView>(R.id.txt_receive_timestamp)

        val receivedImageLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.receive_image_layout)
        val receivedImage: ImageView = itemView.findViewById<ImageView>(R.id.img_receive)
        val receivedTimeImg: TextView = itemView.findViewById<TextView>(R.id.img_receive_timestamp)

        val receivedDocLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.receive_document_layout)
        val receivedDoc: ImageView = itemView.findViewById<ImageView>(R.id.img_receive_document)
        val receivedTimeDocs: TextView = itemView.findViewById<TextView>(R.id.doc_receive_timestamp)

        val receiveLocationLayout: LinearLayout =
            itemView.findViewById<LinearLayout>(R.id.receive_location_layout)
        val receiveAddress: TextView = itemView.findViewById<TextView>(R.id.txt_receive_location)
        val receivedTimestampLocation: TextView =
            itemView.findViewById<TextView>(R.id.location_receive_timestamp)
        val receivedLocationImage: ImageView = itemView.findViewById<ImageView>(R.id.location_receive_img)

        val receiveVideoLayout: LinearLayout =
            itemView.findViewById<LinearLayout>(R.id.receive_video_layout)
        val receivedVideoTimestamp: TextView =
            itemView.findViewById<TextView>(R.id.video_receive_timestamp)
        val receiveVideo: ImageView = itemView.findViewById<ImageView>(R.id.video_receive_img)
        val receiveDocName: TextView = itemView.findViewById<TextView>(R.id.doc_name)
    }

    /**
     * Glide shows document_icon until the URL has loaded. It binds the request to the view, so a
     * later load into the same view replaces this one. It is used for .png, .jpg and .jpeg
     * documents.
     */
    fun loadDocumentThumbnail(context: Context, docUrl: String, imageView: ImageView) {
        Glide.with(context)
            .load(docUrl)
            .placeholder(R.drawable.document_icon)
            .into(imageView)
    }

    fun loadPdfThumbnail(context: Context, pdfUrl: String, imageView: ImageView) {
        // A new single-thread executor is created on each call and shut down once its one task
        // ends. The download runs off the main thread because network I/O on the main thread
        // throws NetworkOnMainThreadException.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // The whole response body is copied into a file, because PdfRenderer reads from a
                // file descriptor and not from a network stream.
                val url = URL(pdfUrl)
                val connection = url.openConnection()
                connection.connect()

                // Each call writes to its own cache file, so downloads running at the same time do
                // not overwrite each other; it is deleted once the page is rendered.
                val file = File.createTempFile("temp", ".pdf", context.cacheDir)
                FileOutputStream(file).use { outputStream ->
                    connection.getInputStream().use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }

                val fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                // If the constructor throws, the descriptor is closed here and the error is
                // rethrown to the outer catch. When construction succeeds, the renderer owns the
                // descriptor and closes it in pdfRenderer.close().
                val pdfRenderer = try {
                    PdfRenderer(fileDescriptor)
                } catch (e: Exception) {
                    fileDescriptor.close()
                    throw e
                }
                // Page 0 is the first page. A PDF with no pages throws here, and the outer catch
                // handles it.
                val page = pdfRenderer.openPage(0)

                // The page is scaled to the thumbnail view's width, keeping its proportions: a
                // 612 x 792-point page in a 176 px wide view becomes 176 x 227 px.
                val width = imageView.layoutParams.width
                // The multiplication comes before the integer division, so precision is lost only
                // once.
                val height = width * page.height / page.width
                // ARGB_8888 takes four bytes per pixel, so the 176 x 227 example needs 159,808
                // bytes.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // With null clip and transform, the whole page is scaled to fill the bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                // The page is closed before the renderer because PdfRenderer keeps at most one
                // page open and expects it closed first. The temporary file is then deleted.
                page.close()
                pdfRenderer.close()
                file.delete()

                (context as Activity).runOnUiThread {
                    // Runs on the UI thread because views may only be changed there. The bitmap is
                    // dropped when the tag no longer equals this URL, meaning the recycled view
                    // now shows another document.
                    if (imageView.tag == pdfUrl) imageView.setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
                // Every failure lands here: network errors, an unreadable PDF, a context that is
                // not an Activity. It is only printed, and the view keeps its current image.
                e.printStackTrace()
            }
        }
        // shutdown does not block or cancel anything. The queued download still runs, and the
        // thread ends after it.
        executor.shutdown()
    }

    /**
     * The text, image, document, location and video cases are checked in that order, and the first
     * that matches is shown. A message with both text and an image, for example, shows only the
     * text.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentMessage = messageList[position]
        val messageText = currentMessage.message
        val imageUrl = currentMessage.imageUrl
        val timestamp = currentMessage.timestamp
        val documentUrl = currentMessage.documentUrl
        val docName = currentMessage.docName
        val address = currentMessage.address
        val latitude = currentMessage.latitude
        val longitude = currentMessage.longitude
        val mapImage = currentMessage.mapImage
        val videoUrl = currentMessage.videoUrl
        // Null when the message has no timestamp. Otherwise the value is read as epoch
        // milliseconds and shown as 12-hour time, e.g. 14:05 becomes "02:05 PM" in an English
        // locale.
        val formattedTimestamp =
            timestamp?.let {
                SimpleDateFormat(
                    "hh:mm a",
                    Locale.getDefault()
                ).format(Date(it))
            }
        if (holder is SentViewHolder) {
            if (messageText != null) {
                holder.sentMessageLayout.visibility = View.VISIBLE
                holder.doubleTicMsg.visibility = View.VISIBLE
                holder.sentMessage.text = messageText
                holder.sentImageLayout.visibility = View.GONE
                holder.sentDocLayout.visibility = View.GONE
                holder.sentLocationLayout.visibility = View.GONE
                holder.sentVideoLayout.visibility = View.GONE
            } else if (imageUrl != null) {
                holder.sentImageLayout.visibility = View.VISIBLE
                holder.doubleTickImg.visibility = View.VISIBLE
                // The Base64 string is decoded on the main thread each time the row is bound.
                holder.sentImage.setImageBitmap(decodeBase64(imageUrl))

                holder.sentMessageLayout.visibility = View.GONE
                holder.sentDocLayout.visibility = View.GONE
                holder.sentLocationLayout.visibility = View.GONE
                holder.sentVideoLayout.visibility = View.GONE

                // The listener is set again on every bind, so a recycled view always opens the
                // image of its current message.
                holder.sentImage.setOnClickListener {
                    Log.d("MessageAdapter", "Opening image with base64: $imageUrl")
                    openImage(context, imageUrl)
                }

            } else if (documentUrl != null) {
                holder.sentDocLayout.visibility = View.VISIBLE
                holder.doubleTickDoc.visibility = View.VISIBLE
                holder.sentDoc.visibility = View.VISIBLE
                holder.sentTimeDocs.text = formattedTimestamp

                holder.sentMessageLayout.visibility = View.GONE
                holder.sentImageLayout.visibility = View.GONE
                holder.sentLocationLayout.visibility = View.GONE
                holder.sentVideoLayout.visibility = View.GONE
                holder.sentDoc.setOnClickListener{
                    openDocument(context, documentUrl)
                }
                holder.sentDocName.text = docName
                // The document this view now shows; a PDF thumbnail that arrives later for another
                // document is dropped.
                holder.sentDoc.tag = documentUrl
                // The extension is matched against the very end of the URL, ignoring case. A URL
                // that ends in anything else, including a query string, gets the generic icon.
                if (documentUrl.endsWith(".pdf", ignoreCase = true)) {

                    loadPdfThumbnail(context, documentUrl, holder.sentDoc)
                } else if (documentUrl.endsWith(".png", ignoreCase = true) ||
                    documentUrl.endsWith(".jpg", ignoreCase = true) ||
                    documentUrl.endsWith(".jpeg", ignoreCase = true)
                ) {
                    loadDocumentThumbnail(context, documentUrl, holder.sentDoc)
                }  else if (documentUrl.endsWith(".xlsx", ignoreCase = true)) {
                    // Spreadsheets and all other types get fixed drawables and no download.
                    holder.sentDoc.setImageResource(R.drawable.ic_excel_placeholder)
                } else {
                    holder.sentDoc.setImageResource(R.drawable.document_icon)
                }
            }else if (latitude != null && longitude != null && address != null && mapImage != null) {
                holder.sentLocationLayout.visibility = View.VISIBLE
                holder.doubleTickLoc.visibility = View.VISIBLE
                // For example, "Main St" at 12.5, 77.25 reads "Main St Lat: 12.5, Lon: 77.25".
                holder.sentAddress.text = address + " Lat: $latitude, Lon: $longitude"
                holder.sentTimestampLocation.text = formattedTimestamp

                holder.sentMessageLayout.visibility = View.GONE
                holder.sentImageLayout.visibility = View.GONE
                holder.sentDocLayout.visibility = View.GONE
                holder.sentVideoLayout.visibility = View.GONE
                holder.sentLocationImage.setImageBitmap(decodeBase64(mapImage))
                holder.sentLocationImage.setOnClickListener {
                    openMap(context, latitude, longitude, address)
                }
            }else if (videoUrl != null) {
                holder.sentVideoLayout.visibility = View.VISIBLE
                holder.doubleTickVid.visibility = View.VISIBLE
                holder.sentMessageLayout.visibility = View.GONE
                holder.sentImageLayout.visibility = View.GONE
                holder.sentDocLayout.visibility = View.GONE
                holder.sentLocationLayout.visibility = View.GONE
                // thumbnail(0.1f) shows a copy at a tenth of the size while the full-size frame
                // loads.
                Glide.with(context)
                    .load(videoUrl)
                    .thumbnail(0.1f)
                    .into(holder.sentVideo)
                holder.sentVideoTimestamp.text = formattedTimestamp

                holder.sentVideo.setOnClickListener {
                    playVideo(context, videoUrl)
                }
            }
            // These two lines run after every sent branch. They supply the times for the text and
            // image sections, which are not set inside those branches.
            holder.sentTimestamp.text = formattedTimestamp
            holder.sentTimeImg.text = formattedTimestamp
        } else if (holder is ReceivedViewHolder) {
            // The received branch follows the same order as the sent branch but has no tick views,
            // and it sets each section's timestamp inside that section's branch.
            if (messageText != null) {
                holder.receivedMsgLayout.visibility = View.VISIBLE
                holder.receivedMessage.text = messageText
                holder.receivedTimestamp.text = formattedTimestamp

                holder.receivedImageLayout.visibility = View.GONE
                holder.receivedDocLayout.visibility = View.GONE
                holder.receiveLocationLayout.visibility = View.GONE
                holder.receiveVideoLayout.visibility = View.GONE
            } else if (imageUrl != null) {
                holder.receivedImageLayout.visibility = View.VISIBLE
                holder.receivedImage.setImageBitmap(decodeBase64(imageUrl))
                holder.receivedTimeImg.text = formattedTimestamp

                holder.receivedMsgLayout.visibility = View.GONE
                holder.receivedDocLayout.visibility = View.GONE
                holder.receiveLocationLayout.visibility = View.GONE
                holder.receiveVideoLayout.visibility = View.GONE
                holder.receivedImage.setOnClickListener {
                    openImage(context, imageUrl)
                }

            } else if (documentUrl != null) {

                holder.receivedDocLayout.visibility = View.VISIBLE
                holder.receivedDoc.visibility = View.VISIBLE
                holder.receivedTimeDocs.text = formattedTimestamp
                holder.receivedMsgLayout.visibility = View.GONE
                holder.receivedImageLayout.visibility = View.GONE
                holder.receiveLocationLayout.visibility = View.GONE
                holder.receiveVideoLayout.visibility = View.GONE
                holder.receivedDoc.setOnClickListener{
                    openDocument(context, documentUrl)
                }
                holder.receiveDocName.text = docName
                // Tagged before loadPdfThumbnail starts, so its UI-thread check compares against
                // this document's URL.
                holder.receivedDoc.tag = documentUrl
                if (documentUrl.endsWith(".pdf", ignoreCase = true)) {
                    // Generate and load PDF thumbnail
                    loadPdfThumbnail(context, documentUrl, holder.receivedDoc)
                } else if (documentUrl.endsWith(".png", ignoreCase = true) ||
                    documentUrl.endsWith(".jpg", ignoreCase = true) ||
                    documentUrl.endsWith(".jpeg", ignoreCase = true)
                ) {
                    loadDocumentThumbnail(context, documentUrl, holder.receivedDoc)
                }  else if (documentUrl.endsWith(".xlsx", ignoreCase = true)) {
                    holder.receivedDoc.setImageResource(R.drawable.ic_excel_placeholder)
                } else {
                    holder.receivedDoc.setImageResource(R.drawable.document_icon)
                }
            }
              else if (latitude != null && longitude != null && address != null && mapImage != null) {
                holder.receiveLocationLayout.visibility = View.VISIBLE
                holder.receiveAddress.text = address + " Lat: $latitude, Lon: $longitude"
                holder.receivedTimestampLocation.text = formattedTimestamp

                holder.receivedMsgLayout.visibility = View.GONE
                holder.receivedImageLayout.visibility = View.GONE
                holder.receivedDocLayout.visibility = View.GONE
                holder.receiveVideoLayout.visibility = View.GONE

                holder.receivedLocationImage.setImageBitmap(decodeBase64(mapImage))
                // Unlike the sent side, the tap target is the whole location section, not only the
                // map image.
                holder.receiveLocationLayout.setOnClickListener {
                    openMap(context, latitude, longitude, address)
                }
            }else if (videoUrl != null) {

                holder.receiveVideoLayout.visibility = View.VISIBLE

                holder.receivedMsgLayout.visibility = View.GONE
                holder.receivedImageLayout.visibility = View.GONE
                holder.receivedDocLayout.visibility = View.GONE
                holder.receiveLocationLayout.visibility = View.GONE
                Glide.with(context)
                    .load(videoUrl)
                    .thumbnail(0.1f)
                    .into(holder.receiveVideo)
                holder.receivedVideoTimestamp.text = formattedTimestamp

                holder.receiveVideo.setOnClickListener {
                    playVideo(context, videoUrl)
                }
            }
        }
    }

    /**
     * setPackage limits the intent to that one map app. resolveActivity returns null when the app
     * is not installed, and a toast is shown instead of starting the activity.
     */
    private fun openMap(context: Context, lat: Double, lon: Double, address: String?) {
        // This builds a geo URI with a labelled query, e.g. "geo:12.5,77.25?q=12.5,77.25(label)".
        // The address is percent-encoded, so a '?', '#' or '&' in it stays part of the label.
        val gmmIntentUri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(${Uri.encode(address)})")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri).apply {
            setPackage("com.google.android.apps.maps")
        }
        if (mapIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(mapIntent)
        } else {
            Toast.makeText(context, "Google Maps is not installed", Toast.LENGTH_SHORT).show()
        }
    }

    private fun playVideo(context: Context, videoUrl: String) {
        // Only an empty string is rejected here; any other text is passed on to
        // VideoPlayerActivity without further checks.
        if (videoUrl.isEmpty()) {
            Toast.makeText(context, "Invalid video URL", Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(context, VideoPlayerActivity::class.java).apply {
            putExtra("videoUrl", videoUrl)
        }

        context.startActivity(intent)
    }

    private fun openDocument(context: Context, documentUrl: String) {
        // startActivity throws ActivityNotFoundException when no app can view the URI; a toast
        // is shown instead.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(documentUrl))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No app found to open this document", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A message whose senderId equals this adapter's userId counts as sent; every other message is
     * treated as received.
     */
    override fun getItemViewType(position: Int): Int {
        val currentMessage = messageList[position]
        val currentUserId = userId
        val senderId = currentMessage.senderId
        return if (currentUserId == senderId) ITEM_SENT else ITEM_RECEIVE
    }

    /**
     * Base64.decode throws IllegalArgumentException on input that is not valid Base64. Valid
     * Base64 that is not image data gives null, which leaves the image view empty.
     */
    private fun decodeBase64(encodedImage: String): Bitmap? {
        // Base64.DEFAULT accepts input that contains line breaks.
        val decodedString = Base64.decode(encodedImage, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
    }

    fun saveBase64ToFile(context: Context, base64Str: String, fileName: String):Uri {
        val file = File(context.cacheDir, fileName)
        file.writeText(base64Str)
        return Uri.fromFile(file)
    }
    /**
     * Every call writes to the same name "image.txt", so the file holds only the most recently
     * opened image. The viewer receives its Uri as a string under "imageUri".
     */
    private fun openImage(context: Context, base64Image: String) {
        val uri = saveBase64ToFile(context, base64Image, "image.txt")
        val intent = Intent(context, ImageViewerActivity::class.java)
        intent.putExtra("imageUri", uri.toString())
        context.startActivity(intent)
    }
}
