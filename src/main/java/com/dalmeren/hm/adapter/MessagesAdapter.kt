/*
 * Shows a task conversation in a RecyclerView, one row per TaskConversationFiley. Each row uses
 * the sent or received layout, depending on whether the item's userId equals the adapter's userId.
 * Inside that layout, the item's fileType picks one section (text, image, video, document or
 * location) to show, and the others are hidden. File items are addressed by a URL built from
 * RetrofitClient.filesUrl, the path "uploads/task/" and the item's fileName. Images and video
 * stills load through Glide, and PDF first pages are downloaded and rendered on a worker thread.
 * Taps launch viewer activities or external apps through intents, and the list-changing methods
 * pair each change with its matching notify call.
 */
package com.dalmeren.hm.adapter

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.AsyncTask
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.activity.ImageViewerActivity
import com.dalmeren.hm.activity.VideoPlayerActivity
import com.dalmeren.hm.model.TaskConversationFiley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import java.io.File
import java.net.URL
import java.net.URLConnection
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * Holds the conversation list and the id of the current user. The context is used for Glide, for
 * intents and toasts, and, in loadPdfThumbnail, is cast to Activity to post back to the main
 * thread.
 */
class MessagesAdapter(
    private val userId: Int,
    private val context: Context,
    var taskConversations: MutableList<TaskConversationFiley>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; ITEM_SENT
     * marks rows whose author is the current user.
     */
    companion object {
        const val ITEM_RECEIVE = 1
        const val ITEM_SENT = 2
    }



    private val processedMapItems = mutableSetOf<Int>()


    /**
     * Returns the dateOfFile of the last list entry, which is the most recently appended or added
     * item. An empty list gives the fixed start-of-epoch timestamp instead.
     */
    fun getLastMessageTime(): String {
        return if (taskConversations.isNotEmpty()) {
            taskConversations.last().dateOfFile
        } else {
            "1970-01-01 00:00:00"
        }
    }

    /**
     * Appends to the end and notifies only the new range. For example, with 5 items and 3 new
     * ones, the list grows to 8 and positions 5 to 7 are reported as inserted, so existing rows
     * are not rebound.
     */
    fun appendData(newTaskConversations: List<TaskConversationFiley>) {
        val startPosition = taskConversations.size
        taskConversations.addAll(newTaskConversations)
        notifyItemRangeInserted(startPosition, newTaskConversations.size)
    }


    /**
     * Replaces the list reference with a new mutable copy, so later changes to the caller's list
     * do not reach the adapter. Because positions are not tracked, every row is redrawn.
     */
    fun updateData(newTaskConversations: List<TaskConversationFiley>) {
        taskConversations = newTaskConversations.toMutableList()
        notifyDataSetChanged()
    }



    /**
     * Any view type other than ITEM_SENT, including an unexpected value, inflates the received
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_SENT) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.sent, parent, false)
            SentViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.receive, parent, false)
            ReceivedViewHolder(view)
        }
    }

    /**
     * Adds to the end, so the new item's position is the new size minus one, and only that row is
     * reported as inserted.
     */
    fun addItem(taskConversation: TaskConversationFiley) {
        taskConversations.add(taskConversation)
        notifyItemInserted(taskConversations.size - 1)
    }

    /**
     * Finds the first item whose id equals signalId and swaps in the new conversation at that
     * position. When no item matches, nothing changes and no notification is sent.
     */
    fun updateItem(signalId: String, newConversation: TaskConversationFiley) {
        val position = taskConversations.indexOfFirst { it.id == signalId }
        if (position != -1) {
            taskConversations[position] = newConversation
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int {
        return taskConversations.size
    }


    /**
     * Parses a UTC timestamp that has a fractional-second part and returns the time in the device
     * zone as a 12-hour clock value. For example, a value ending in 14:30:00.0 on a device at
     * UTC+2 formats as 04:30 PM. A string without the ".S" part fails to parse, so the method
     * prints the stack trace and returns null; a null input also returns null.
     */
    fun formatUtcToLocalTime(dateString: String?): String? {
        if (dateString == null) return null

        val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.getDefault())
        utcFormat.timeZone = TimeZone.getTimeZone("UTC")

        // Only the time of day and the AM/PM marker are kept, so the date part of the timestamp is
        // not shown.
        val localFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
        localFormat.timeZone = TimeZone.getDefault()

        return try {
            val date = utcFormat.parse(dateString)
            date?.let { localFormat.format(it) }
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Rows are recycled, so each fileType branch both shows its own section and sets the other
     * sections to GONE. The choice of holder comes from getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val taskConversation = taskConversations[position]
        val messageText = taskConversation.description
        val fileType = taskConversation.fileType
        // The full download URL is used for loading, opening and the thumbnail tag, while the bare
        // fileName is used only for display text.
        val fileName =RetrofitClient.filesUrl + "uploads/task/" + taskConversation.fileName
        val timestamp = taskConversation.dateOfFile
        val formattedTime = formatUtcToLocalTime(timestamp)

        if (holder is SentViewHolder) {
            when (fileType) {
                "map" -> {
                    // The location is read from labelled fields in the description text. Missing
                    // coordinates become 0.0 and a missing address becomes an empty string.
                    val description = taskConversation.description
                    val latitude = extractLatitude(description)
                    val longitude = extractLongitude(description)
                    val address = extractAddress(description)

                    // For a description with "Latitude: 12.5", "Longitude: 77.6" and "Address:
                    // Home" on separate lines, this shows "Home Lat: 12.5, Lon: 77.6".
                    holder.sentAddress.text = "$address Lat: $latitude, Lon: $longitude"
                    holder.sentLocationLayout.visibility = View.VISIBLE
                    holder.doubleTickLoc.visibility = View.VISIBLE
                    holder.sentTimestampLocation.text = formattedTime
                    holder.sentMessageLayout.visibility = View.GONE
                    holder.sentImageLayout.visibility = View.GONE
                    holder.sentDocLayout.visibility = View.GONE
                    holder.sentVideoLayout.visibility = View.GONE

                    holder.sentLocationImage.setOnClickListener {
                        openMap(context, latitude, longitude, address)
                    }
                }

                "image" -> {
                    // While the item is still uploading, the extra loading indicator is shown and
                    // no Glide load starts, because the file is not yet on the server.
                    holder.sentImageLayout.visibility = View.VISIBLE
                    holder.doubleTickImg.visibility = View.VISIBLE
                    holder.sentVideoLayout.visibility = View.GONE
                    if (taskConversation.isUploading) {
                        holder.imgLoading.visibility = View.VISIBLE
                    } else {
                        holder.imgLoading.visibility = View.GONE
                    }
                    val progressBar = holder.sentProgressBar // Access progressBar from the holder
                    val requestOptions = RequestOptions().error(R.drawable.loss_svgrepo_com)
                    // The progress bar is shown first and hidden only by the Glide listener. If no
                    // load is started, because the item is uploading or has an empty fileName, it
                    // stays visible.
                    progressBar.visibility = View.VISIBLE
                    if (!taskConversation.isUploading && taskConversation.fileName.isNotEmpty()) {

                        // Both listener callbacks return false, so Glide still puts the loaded
                        // drawable, or the error drawable from requestOptions, into the view after
                        // the progress bar is hidden.
                        Glide.with(context)
                            .load(fileName)
                            .apply(requestOptions)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(
                                    e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                                ): Boolean {
                                    progressBar.visibility = View.GONE
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean
                                ): Boolean {
                                    progressBar.visibility = View.GONE
                                    return false
                                }
                            })
                            .into(holder.sentImage)
                    }

                    // Set visibility of other layouts
                    holder.sentMessageLayout.visibility = View.GONE
                    holder.sentDocLayout.visibility = View.GONE
                    holder.sentLocationLayout.visibility = View.GONE
                    // Call openImage using fileName directly
                    holder.sentImage.setOnClickListener {
                        openImage(context, fileName)
                    }
                }

                "video" -> {
                    holder.sentVideoLayout.visibility = View.VISIBLE
                    holder.doubleTickVid.visibility = View.VISIBLE
                    holder.sentMessageLayout.visibility = View.GONE
                    holder.sentImageLayout.visibility = View.GONE
                    holder.sentDocLayout.visibility = View.GONE
                    holder.sentLocationLayout.visibility = View.GONE

                    // Glide is given the video URL with a 0.1 size multiplier for a quick
                    // low-resolution thumbnail before the full frame.
                    Glide.with(context)
                        .load(fileName)
                        .thumbnail(0.1f)
                        .into(holder.sentVideo)

                    holder.sentVideoTimestamp.text = formattedTime
                    holder.sentVideo.setOnClickListener {
                        playVideo(context, fileName)
                    }
                }

                "text", "assigntask" -> {
                    // Plain text and task-assignment messages share this branch and show the
                    // description as the message body.
                    holder.sentMessageLayout.visibility = View.VISIBLE
                    holder.doubleTicMsg.visibility = View.VISIBLE
                    holder.sentMessage.text = messageText
                    holder.sentImageLayout.visibility = View.GONE
                    holder.sentDocLayout.visibility = View.GONE
                    holder.sentLocationLayout.visibility = View.GONE
                    holder.sentVideoLayout.visibility = View.GONE
                }

                "doc", "jpg", "pdf", "xlsx" -> {
                    // The four document-like types share this branch. The thumbnail is then chosen
                    // by the URL's extension, not by fileType, so an item of type "doc" whose name
                    // ends in .pdf still gets a rendered first page.
                    holder.sentDocLayout.visibility = View.VISIBLE
                    holder.doubleTickDoc.visibility = View.VISIBLE
                    holder.sentDoc.visibility = View.VISIBLE
                    holder.sentTimeDocs.text = formattedTime
                    holder.sentMessageLayout.visibility = View.GONE
                    holder.sentImageLayout.visibility = View.GONE
                    holder.sentLocationLayout.visibility = View.GONE
                    holder.sentVideoLayout.visibility = View.GONE

                    holder.sentDoc.setOnClickListener {
                        openDocument(context, fileName)
                    }

                    holder.sentDocName.text = taskConversation.fileName
                    // The document this view now shows; a PDF thumbnail that arrives later for
                    // another document is dropped.
                    holder.sentDoc.tag = fileName
                    // Determine file type and set thumbnail accordingly
                    when {
                        // A PDF gets its first page rendered in the background, and image
                        // extensions go through Glide. Excel files and all other extensions get
                        // fixed icons at once.
                        fileName.endsWith(".pdf", ignoreCase = true) -> {
                            loadPdfThumbnail(context,fileName, holder.sentDoc)
                        }
                        fileName.endsWith(".png", ignoreCase = true) || fileName.endsWith(".jpg", ignoreCase = true) || fileName.endsWith(".jpeg", ignoreCase = true) -> {
                            loadDocumentThumbnail(context,fileName, holder.sentDoc)
                        }
                        fileName.endsWith(".xlsx", ignoreCase = true) -> {
                            holder.sentDoc.setImageResource(R.drawable.ic_excel_placeholder) // Placeholder for Excel
                        }
                        else -> {
                            holder.sentDoc.setImageResource(R.drawable.document_icon) // Default icon
                        }
                    }


                }
            }
            // These two timestamps are set for every sent item, whatever its type, after the
            // type-specific branch.
            holder.sentTimestamp.text = formattedTime
            holder.sentTimeImg.text = formattedTime

        } else if (holder is ReceivedViewHolder) {
            // This mirrors the sent branch for the received layout. It has no delivery ticks and
            // no upload indicator, and each branch sets its own timestamp.
            when (fileType) {
                "map" -> {
                    val description = taskConversation.description
                    val latitude = extractLatitude(description)
                    val longitude = extractLongitude(description)
                    val address = extractAddress(description)

                    holder.receiveAddress.text = "$address Lat: $latitude, Lon: $longitude"
                    holder.receiveLocationLayout.visibility = View.VISIBLE
                    holder.receivedTimestampLocation.text = formattedTime
                    holder.receivedMsgLayout.visibility = View.GONE
                    holder.receivedImageLayout.visibility = View.GONE
                    holder.receivedDocLayout.visibility = View.GONE
                    holder.receiveVideoLayout.visibility = View.GONE

                    holder.receivedLocationImage.setOnClickListener {
                        openMap(context, latitude, longitude, address)
                    }
                }

                "doc", "jpg", "pdf", "xlsx" -> {
                    // The tag is set before the thumbnail load starts, so the main-thread check in
                    // loadPdfThumbnail can compare it with the URL it rendered.
                    holder.receivedDocLayout.visibility = View.VISIBLE
                    holder.receiveVideoLayout.visibility = View.GONE
                    holder.receiveLocationLayout.visibility = View.GONE

                    holder.receivedDoc.visibility = View.VISIBLE

                    holder.receivedTimeDocs.text = formattedTime
                    holder.receivedMsgLayout.visibility = View.GONE
                    holder.receivedImageLayout.visibility = View.GONE

                    holder.receivedDoc.setOnClickListener {
                        openDocument(context, fileName)
                    }
                    // Set the document name and thumbnail
                    holder.receiveDocName.text = taskConversation.fileName
                    holder.receivedDoc.tag = fileName

                    // Determine file type and set thumbnail accordingly
                    when {
                        fileName.endsWith(".pdf", ignoreCase = true) -> {
                            loadPdfThumbnail(context,fileName, holder.receivedDoc)
                        }
                        fileName.endsWith(".png", ignoreCase = true) || fileName.endsWith(".jpg", ignoreCase = true) || fileName.endsWith(".jpeg", ignoreCase = true) -> {
                            loadDocumentThumbnail(context,fileName, holder.receivedDoc)
                        }
                        fileName.endsWith(".xlsx", ignoreCase = true) -> {
                            holder.receivedDoc.setImageResource(R.drawable.ic_excel_placeholder) // Placeholder for Excel
                        }
                        else -> {
                            holder.receivedDoc.setImageResource(R.drawable.document_icon) // Default icon
                        }
                    }

                }

                "text", "assigntask" -> {
                    holder.receivedMsgLayout.visibility = View.VISIBLE
                    holder.receivedMessage.text = messageText
                    holder.receivedImageLayout.visibility = View.GONE
                    holder.receivedDocLayout.visibility = View.GONE
                    holder.receiveVideoLayout.visibility = View.GONE
                    holder.receiveLocationLayout.visibility = View.GONE
                    holder.receivedTimestamp.text = formattedTime
                }

                "image" -> {
                    holder.receivedImageLayout.visibility = View.VISIBLE
                    holder.receivedTimeImg.text = formattedTime
                    holder.receivedMsgLayout.visibility = View.GONE
                    holder.receivedDocLayout.visibility = View.GONE
                    holder.receiveVideoLayout.visibility = View.GONE
                    holder.receiveLocationLayout.visibility = View.GONE

                    val requestOptions = RequestOptions().error(R.drawable.loss_svgrepo_com)
                    val progressBar = holder.receivedImageProgressbar // Access progressBar from the holder
                    progressBar.visibility = View.VISIBLE
                    // The same upload and empty-name guard as the sent branch applies. The
                    // progress bar stays visible when no load starts.
                    if (!taskConversation.isUploading && taskConversation.fileName.isNotEmpty()) {

                        Glide.with(context)
                            .load(fileName)
                            .apply(requestOptions)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(
                                    e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                                ): Boolean {
                                    progressBar.visibility = View.GONE
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean
                                ): Boolean {
                                    progressBar.visibility = View.GONE
                                    return false
                                }
                            })
                            .into(holder.receivedImage)

                    }
                    holder.receivedImage.setOnClickListener {
                        openImage(context, fileName)
                    }
                }

                "video" -> {
                    holder.receiveVideoLayout.visibility = View.VISIBLE
                    holder.receivedMsgLayout.visibility = View.GONE
                    holder.receivedImageLayout.visibility = View.GONE
                    holder.receivedDocLayout.visibility = View.GONE
                    holder.receiveLocationLayout.visibility = View.GONE

                    // As on the sent side, a 0.1 thumbnail multiplier loads a quick low-resolution
                    // still first.
                    Glide.with(context)
                        .load(fileName)
                        .thumbnail(0.1f)
                        .into(holder.receiveVideo)

                    holder.receivedVideoTimestamp.text = formattedTime
                    holder.receiveVideo.setOnClickListener {
                        playVideo(context, fileName)
                    }
                }
            }}
    }

    /**
     * Reads the number after "Latitude: " with the first match found in the description.
     */
    private fun extractLatitude(description: String): Double {
        // Matches a decimal or a whole number, each with an optional sign. "Latitude: -33.87"
        // gives -33.87 and "Latitude: -5" gives -5.0; a missing match gives 0.0.
        val latPattern = "Latitude: ([-+]?\\d*\\.\\d+|[-+]?\\d+)"
        // A value such as "12." matches only through the whole-number alternative, so it gives
        // 12.0.
        val result = Regex(latPattern).find(description)
        return result?.groups?.get(1)?.value?.toDouble() ?: 0.0
    }

    /**
     * Uses the same number pattern and fallback as extractLatitude, applied to the "Longitude: "
     * label.
     */
    private fun extractLongitude(description: String): Double {
        val lonPattern = "Longitude: ([-+]?\\d*\\.\\d+|[-+]?\\d+)"
        val result = Regex(lonPattern).find(description)
        return result?.groups?.get(1)?.value?.toDouble() ?: 0.0
    }

    /**
     * Without DOTALL, ".*" stops at the first line break, so only the rest of the "Address: " line
     * is taken. With no label, the result is an empty string.
     */
    private fun extractAddress(description: String): String {
        val addressPattern = "Address: (.*)"
        val result = Regex(addressPattern).find(description)
        return result?.groups?.get(1)?.value ?: ""
    }
    private fun openMap(context: Context, latitude: Double, longitude: Double, address: String) {
        // Both the position and the query are the coordinates, and the address goes in parentheses
        // as the pin label, for example "geo:12.5,77.6?q=12.5,77.6(Home)". The address is
        // percent-encoded, so a '?', '#' or '&' in it stays part of the label.
        val gmmIntentUri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(address)})")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Setting a package limits the intent to that one maps app. resolveActivity returns null
        // when it is not installed, and the toast is shown instead of starting the activity.
        mapIntent.setPackage("com.google.android.apps.maps")

        // Check if Google Maps is installed
        if (mapIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(mapIntent)
        } else {
            Toast.makeText(context, "Google Maps is not installed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Looks up every child view once when the holder is created, so each bind reuses the
     * references. The sent layout adds delivery ticks and an upload indicator for images.
     */
    class SentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Message
         val sentMessageLayout: LinearLayout = itemView.findViewById(R.id.sent_message_layout)
         val sentMessage: TextView = itemView.findViewById(R.id.txt_sent_message)
         val sentTimestamp: TextView = itemView.findViewById(R.id.txt_sent_timestamp)
         val doubleTicMsg: ImageView = itemView.findViewById(R.id.doubleTickMsg)

        // Image
         val sentImageLayout: LinearLayout = itemView.findViewById(R.id.sent_image_layout)
         val sentProgressBar: ProgressBar = itemView.findViewById(R.id.imageLoadingProgressBars)

         val sentImage: ImageView = itemView.findViewById(R.id.img_sent)
         val imgLoading: ProgressBar = itemView.findViewById(R.id.img_loading)
         val sentTimeImg: TextView = itemView.findViewById(R.id.img_sent_timestamp)
         val doubleTickImg: ImageView = itemView.findViewById(R.id.doubleTickImg)

        // Document
         val sentDocLayout: LinearLayout = itemView.findViewById(R.id.sent_document_layout)
         val sentDoc: ImageView = itemView.findViewById(R.id.img_sent_document)
         val sentDocName: TextView = itemView.findViewById(R.id.docName)
         val sentTimeDocs: TextView = itemView.findViewById(R.id.doc_sent_timestamp)
         val doubleTickDoc: ImageView = itemView.findViewById(R.id.doubleTickDoc)

        // Location
         val sentLocationLayout: LinearLayout = itemView.findViewById(R.id.sent_location_layout)
         val sentAddress: TextView = itemView.findViewById(R.id.txt_sent_address)
         val sentTimestampLocation: TextView = itemView.findViewById(R.id.sent_location_timestamp)
         val sentLocationImage: ImageView = itemView.findViewById(R.id.sent_location_img)
         val doubleTickLoc: ImageView = itemView.findViewById(R.id.doubleTickLoc)

        // Video
         val sentVideoLayout: LinearLayout = itemView.findViewById(R.id.sent_video_layout)
         val sentVideoTimestamp: TextView = itemView.findViewById(R.id.sent_video_timestamp)
         val sentVideo: ImageView = itemView.findViewById(R.id.sent_video_img)
         val doubleTickVid: ImageView = itemView.findViewById(R.id.doubleTickVid)

    }

    // ReceivedViewHolder class
    class ReceivedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Message
         val receivedMsgLayout: LinearLayout = itemView.findViewById(R.id.receive_message_layout)
        /**
         * The received holder keeps the same per-section grouping as SentViewHolder, but has no
         * ticks or upload indicator. The document name and image progress bar sit at the end of
         * its field list.
         */
        val receivedMessage: TextView = itemView.findViewById(R.id.txt_receive_message)
        val receivedTimestamp: TextView = itemView.findViewById(R.id.txt_receive_timestamp)

        // Image
        val receivedImageLayout: LinearLayout = itemView.findViewById(R.id.receive_image_layout)
        val receivedImage: ImageView = itemView.findViewById(R.id.img_receive)
        val receivedTimeImg: TextView = itemView.findViewById(R.id.img_receive_timestamp)

        // Document
        val receivedDocLayout: LinearLayout = itemView.findViewById(R.id.receive_document_layout)
        val receivedDoc: ImageView = itemView.findViewById(R.id.img_receive_document)
        val receivedTimeDocs: TextView = itemView.findViewById(R.id.doc_receive_timestamp)

        // Location
         val receiveLocationLayout: LinearLayout = itemView.findViewById(R.id.receive_location_layout)
         val receiveAddress: TextView = itemView.findViewById(R.id.txt_receive_location)
         val receivedTimestampLocation: TextView = itemView.findViewById(R.id.location_receive_timestamp)
         val receivedLocationImage: ImageView = itemView.findViewById(R.id.location_receive_img)

        // Video
         val receiveVideoLayout: LinearLayout = itemView.findViewById(R.id.receive_video_layout)
         val receivedVideoTimestamp: TextView = itemView.findViewById(R.id.video_receive_timestamp)
         val receiveVideo: ImageView = itemView.findViewById(R.id.video_receive_img)
         val receiveDocName: TextView = itemView.findViewById(R.id.doc_name)
         val receivedImageProgressbar: ProgressBar = itemView.findViewById(R.id.imageLoadingProgressBar)

    }


    private fun openDocument(context: Context, documentUrl: String) {
        // Opens the URL with ACTION_VIEW, so the system picks the viewer app; with none, a toast
        // says so.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(documentUrl))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No app found to open this document", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Downloads the PDF, renders page 0 into a bitmap scaled to the view's layout width, and posts
     * it to the view on the main thread. Any failure, including a non-Activity context at the
     * cast, is caught and only printed.
     */
    fun loadPdfThumbnail(context: Context, pdfUrl: String, imageView: ImageView) {
        // A new single-thread executor is created for each call, so the download and render stay
        // off the main thread; it is shut down once that task has run.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // URL.openConnection with connect performs a network request, which is why this
                // runs inside the executor task.
                val url = URL(pdfUrl)
                val connection: URLConnection = url.openConnection()
                connection.connect()

                // Each call downloads into a cache file of its own, deleted once rendered, so rows
                // bound at the same time do not write over each other's file.
                val file = File.createTempFile("temp", ".pdf", context.cacheDir)
                file.outputStream().use { output ->
                    connection.getInputStream().use { input ->
                        input.copyTo(output)
                    }
                }

                val fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                // When PdfRenderer cannot open the file, the descriptor is closed here and the
                // exception is rethrown to the outer catch.
                val pdfRenderer = try {
                    PdfRenderer(fileDescriptor)
                } catch (e: Exception) {
                    fileDescriptor.close()
                    throw e
                }
                val page = pdfRenderer.openPage(0)
                // The page is scaled to the thumbnail view's width, keeping its proportions, as
                // MessageAdapter does for the same views.
                val width = imageView.layoutParams.width
                // Integer arithmetic keeps the page's aspect ratio. For example, a width of 300
                // and a 612 by 792 page give 300 * 792 / 612 = 388, with the fraction dropped.
                val height = width * page.height / page.width
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // With no clip and no transform, the whole page is scaled to fill the bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                page.close()
                // The page must be closed before the renderer, since PdfRenderer allows only one
                // open page at a time.
                pdfRenderer.close()
                file.delete()

                (context as Activity).runOnUiThread {
                    if (imageView.tag == pdfUrl) imageView.setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // shutdown only stops the executor from accepting more tasks. The task already submitted
        // still runs, and its thread ends afterwards.
        executor.shutdown()
    }
    /**
     * Glide shows the document icon while loading. Because no error drawable is set, Glide falls
     * back to that placeholder if the load fails.
     */
    fun loadDocumentThumbnail(context: Context, docUrl: String, imageView: ImageView) {
        Glide.with(context)
            .load(docUrl)
            .placeholder(R.drawable.document_icon) // Fallback icon
            .into(imageView)
    }
    /**
     * Passes the URL to VideoPlayerActivity under the "videoUrl" extra. An empty string shows a
     * toast instead.
     */
    private fun playVideo(context: Context, videoUrl: String) {
        if (videoUrl.isNotEmpty()) {
            val intent = Intent(context, VideoPlayerActivity::class.java).apply {
                putExtra("videoUrl", videoUrl)
            }
            context.startActivity(intent)
        } else {
            Toast.makeText(context, "Invalid video URL", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Compares the item's author with the adapter's userId, so the same list can mix both layouts.
     * For example, an item with userId 7 in an adapter built with userId 7 gets ITEM_SENT.
     */
    override fun getItemViewType(position: Int): Int {
        return if (taskConversations[position].userId == userId) {
            ITEM_SENT
        } else {
            ITEM_RECEIVE
        }
    }

    // Helper task to download an image from the URL
    private class DownloadImageTask(val imageView: ImageView) :
        AsyncTask<String, Void, Bitmap>() {

        /**
         * Opens the URL stream and decodes it on the background thread. Any exception is logged
         * and leaves the result null.
         */
        override fun doInBackground(vararg urls: String?): Bitmap? {
            val urlDisplay = urls[0]
            var bitmap: Bitmap? = null
            try {
                val input = URL(urlDisplay).openStream()
                bitmap = BitmapFactory.decodeStream(input)
            } catch (e: Exception) {
                Log.e("DownloadImageTask", "Error downloading image", e)
            }
            return bitmap
        }

        /**
         * Runs on the main thread; a null result leaves the view's current image as it is.
         */
        override fun onPostExecute(result: Bitmap?) {
            if (result != null) {
                imageView.setImageBitmap(result)
            }
        }
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, which is caught and turned
     * into null. Bytes that are valid Base64 but not an image also give null, from
     * decodeByteArray.
     */
    private fun decodeBase64(encodedImage: String): Bitmap? {
        return try {
            val decodedString = Base64.decode(encodedImage, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        } catch (e: IllegalArgumentException) {
            Log.e("MessageAdapter", "Invalid Base64 string", e)
            null
        }
    }

    /**
     * Starts ImageViewerActivity with the URL under the "imageUrl" extra.
     */
    private fun openImage(context: Context, imageUrl: String) {
        val intent = Intent(context, ImageViewerActivity::class.java).apply {
            putExtra("imageUrl", imageUrl)
        }
        context.startActivity(intent)
    }




    /**
     * Strips whitespace and a data-URI prefix, decodes the rest, and writes the bytes to fileName.
     * The file goes in the app's external files directory, or in internal storage when
     * getExternalFilesDir returns null. It returns a file Uri, or null after logging when decoding
     * or writing fails.
     */
    private fun saveBase64ToFile(context: Context, base64Image: String, fileName: String): Uri? {
        return try {
            // Sanitize the Base64 string
            val sanitizedBase64 = sanitizeBase64(base64Image)
            Log.d("SaveBase64ToFile", "Sanitized Base64: $sanitizedBase64")

            // Decode the Base64 string to a byte array
            val decodedBytes = Base64.decode(sanitizedBase64, Base64.DEFAULT)
            Log.d("SaveBase64ToFile", "Decoded bytes length: ${decodedBytes.size}")

            // Create a file in the app's external files directory, falling back to internal storage
            val fileDirectory = context.getExternalFilesDir(null) ?: context.filesDir
            // A file that already exists with the same name is overwritten by the output stream.
            val file = File(fileDirectory, fileName)
            Log.d("SaveBase64ToFile", "Saving file to: ${file.absolutePath}")

            // Write the bytes to the file
            file.outputStream().use { fos ->
                fos.write(decodedBytes)
                fos.flush()
            }

            Uri.fromFile(file)
        } catch (e: IllegalArgumentException) {
            Log.e("SaveBase64ToFile", "Base64 decoding failed: ${e.message}", e)
            null
        } catch (e: Exception) {
            Log.e("SaveBase64ToFile", "Error saving Base64 image to file", e)
            null
        }
    }

    /**
     * Whitespace is removed first, so a "data:image/...;base64," prefix that was split by a line
     * break still matches. The prefix is then removed, leaving only the encoded payload.
     */
    private fun sanitizeBase64(base64String: String): String {
        return base64String.replace(Regex("\\s"), "")
            .replace(Regex("data:image/[^;]+;base64,"), "")
    }

}
