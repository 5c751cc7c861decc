/*
 * Runs a service-checklist form for one job. Header details come from the job-card view model, and
 * the checklist sections and their labels come from a server request that fills a spinner and a
 * RecyclerView. The user adds remark cards, sketches, two signatures, a date, a client name and an
 * hmReading value. Drawings return through onActivityResult and are kept as Base64 strings in
 * fields: remark texts go in a list and sketches in a map, both tied to the cards. The upload
 * button checks the labels and asks for confirmation, then sendPostRequest gathers all that state
 * into one request and closes the screen with RESULT_OK on success.
 */
package com.dalmeren.hm.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.adapter.ChecklistAdapter
import com.dalmeren.hm.adapter.CustomSpinnerAdapter
import com.dalmeren.hm.model.AdviceImage
import com.dalmeren.hm.model.ApiResponseCheckList
import com.dalmeren.hm.model.CheckListDetails
import com.dalmeren.hm.model.ChecklistItem
import com.dalmeren.hm.model.ClientSignatures
import com.dalmeren.hm.model.FromCheckList
import com.dalmeren.hm.model.Label
import com.dalmeren.hm.model.ProjectCheckList
import com.dalmeren.hm.model.ServiceCheck
import com.dalmeren.hm.model.Servicelist
import com.dalmeren.hm.model.TaskCheckList
import com.dalmeren.hm.model.TechnicianSignatures
import com.dalmeren.hm.viewmodel.JobCardListViewModel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckListActivity : AppCompatActivity() {

    private lateinit var customerName: TextView
    private lateinit var customerAddress: TextView
    private lateinit var projectNumber: TextView
    private lateinit var mcSrNo: TextView
    private lateinit var openDate: TextView
    private lateinit var mcModel: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var remarksContainer: LinearLayout
    /**
     * Number of remark cards currently in remarksContainer. It is raised before a card is added
     * and lowered when one is cancelled, and encodedAdviceTexts is padded to this size.
     */
    private var remarkCount = 0
    private lateinit var userName: TextView
    private lateinit var checklistName: TextView
    private lateinit var viewModel: JobCardListViewModel
    private lateinit var signOfCustomer: ImageView
    private lateinit var signOfEngineer: ImageView
    private lateinit var imageViewCustomer: ImageView
    private lateinit var imageViewClient: ImageView
    /**
     * Base64 JPEG of each remark sketch, keyed by the generated id of its card's upload view. As a
     * mutableMapOf it keeps insertion order, which is the order the images are sent in.
     */
    private val encodedAdviceImages: MutableMap<Int, String> = mutableMapOf()
    /**
     * Base64 of the drawn signatures. Each stays null until a drawing comes back, and
     * sendPostRequest then sends empty content in its place.
     */
    private var encodedTechnicianSignature: String? = null
    private var encodedClientSignature: String? = null
    private lateinit var datePickedTextView: TextView
    private lateinit var spinner: Spinner
    private lateinit var adapter: ChecklistAdapter
    private lateinit var recyclerView: RecyclerView
    private var serviceCheckList: List<ServiceCheck> = listOf()
    private lateinit var uploadButton: ImageView
    private lateinit var clientName: EditText
    private lateinit var hmReading: EditText
    private lateinit var progressbar: FrameLayout

    /**
     * Text of each remark card, one slot per card in the same order as remarksContainer's
     * children. Blank slots are dropped when sending.
     */
    private var encodedAdviceTexts: MutableList<String> = mutableListOf()
    /**
     * UTC form of the date and time chosen in the pickers. Null means sendPostRequest falls back
     * to getCurrentTimeZero.
     */
    private var pickedDate: String? = null


    /**
     * Request codes that let onActivityResult tell which drawing came back: a remark sketch, the
     * engineer's signature or the client's signature.
     */
    private val PICK_IMAGE_REQUEST_REMARK_SKETCH = 100
    private val PICK_IMAGE_REQUEST_ENGINEER_SIGN = 101
    private val PICK_IMAGE_REQUEST_CLIENT_SIGN = 102


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_list)

        // A missing extra becomes an empty code, which is shown in the header and used to look up
        // the job card in observeViewModel.
        val jobCode = intent.getStringExtra("jobCode") ?: ""
        encodedAdviceTexts = mutableListOf()


        viewModel = ViewModelProvider(this).get(JobCardListViewModel::class.java)

        customerName = findViewById(R.id.customer_name)
        customerAddress = findViewById(R.id.customer_address)
        projectNumber = findViewById(R.id.job_number)
        mcSrNo = findViewById(R.id.machine_serial_number)
        openDate = findViewById(R.id.date)
        mcModel = findViewById(R.id.make_and_model)
        progressBar = findViewById(R.id.progress_bar)

        val backButton = findViewById<ImageView>(R.id.back_arrow)
        remarksContainer = findViewById(R.id.remarks_container)
        val addRemarkButton: Button = findViewById(R.id.add_remark_button)

        userName = findViewById(R.id.currentUserName)
        signOfCustomer = findViewById(R.id.sign_of_client)
        signOfEngineer = findViewById(R.id.sign_of_service_engineer)
        imageViewCustomer = findViewById(R.id.image_view_customer)
        imageViewClient = findViewById(R.id.image_view_client)
        val calendarImageView = findViewById<ImageView>(R.id.calender_date)
        datePickedTextView = findViewById(R.id.date_picked)
        uploadButton = findViewById(R.id.upload_to_api)
        clientName = findViewById(R.id.clientName)
        hmReading = findViewById(R.id.hmReading)

        progressbar = findViewById(R.id.progress_bar_container)
        projectNumber.text = ": $jobCode"



        // Both signature fields open the same drawing screen; only the request code decides where
        // the result goes.
        signOfCustomer.setOnClickListener {
            val intent = Intent(this, SketchDrawActivityForChat::class.java)
            startActivityForResult(intent, PICK_IMAGE_REQUEST_CLIENT_SIGN)
        }

        signOfEngineer.setOnClickListener {
            val intent = Intent(this, SketchDrawActivityForChat::class.java)
            startActivityForResult(intent, PICK_IMAGE_REQUEST_ENGINEER_SIGN)
        }

        backButton.setOnClickListener {
            finish()
        }

        addRemarkButton.setOnClickListener {
            addRemarkField()
        }

        // The date is chosen first, and the time dialog opens from inside the date callback, so
        // pickedDate is set only after both dialogs are confirmed.
        calendarImageView.setOnClickListener {
            showDatePickerDialog { year, month, day ->
                showTimePickerDialog { hour, minute ->
                    val selectedDate = Calendar.getInstance().apply {
                        set(year, month, day, hour, minute, 0)
                    }
                    // The picked value is shown in local time; the submitted checklist_date is the
                    // same pick written in UTC, as getCurrentTimeZero writes its value.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    val formattedDate = dateFormat.format(selectedDate.time)
                    datePickedTextView.text = formattedDate
                    datePickedTextView.visibility = View.VISIBLE
                    // The zone is switched after the display string is made, so the same instant
                    // is formatted twice. On a device at UTC+4, a pick of 10:30 shows 10:30:00 and
                    // is stored as 06:30:00.
                    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    pickedDate = dateFormat.format(selectedDate.time)

                }
            }
        }

        // User id and name are read from shared preferences. A missing id reads as 0 and is still
        // passed to fetchJobCards.
        val sharedPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val currentUserId = sharedPref.getInt("currentUserId", 0)
        val currentUserName = sharedPref.getString("currentUserName", "")
        userName.text = currentUserName.toString()

        spinner = findViewById(R.id.spinner)
        recyclerView = findViewById(R.id.checklistJobCardRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ChecklistAdapter(emptyList())
        recyclerView.adapter = adapter

        // Starts the async checklist request. The spinner gets its items, and its own selection
        // listener, only when that response arrives.
        fetchAndPopulateSpinner()


        // Loads the labels of the checklist whose name matches the selected entry, or none when no
        // name matches. fetchAndPopulateSpinner later sets a new listener on the spinner, which
        // replaces this one.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedCheckListName = parent.getItemAtPosition(position) as String
                val filteredLabels = serviceCheckList.find { it.checkListName == selectedCheckListName }?.label ?: emptyList()

                adapter.updateLabels(filteredLabels)

                parent.requestFocus()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }


        // The observer is attached before the fetch starts, so the job-card result reaches the
        // header fields.
        observeViewModel(jobCode)
        viewModel.fetchJobCards(currentUserId)
        checklistName = findViewById(R.id.checklist_name)


        // Validation walks every label held by the adapter, not only the visible rows, and stops
        // at the first failure. Nothing is sent until the user confirms in the dialog.
        uploadButton.setOnClickListener {
            var isValid = true
            val updatedLabels = mutableListOf<Label>()

            for (i in 0 until adapter.itemCount) {
                val label = adapter.labels[i]

                // Read from the label, which each row's views write into, as rows off screen have
                // no view holder.
                val issueTypeText = label.issueType.trim()
                val jobStatusSelected = label.status


                // Only rows whose issue type, after trimming, is exactly "M" must have a status.
                // "Please Select" and an empty string both count as none, and rows with other
                // issue types pass with any status.
                if (issueTypeText == "M" && (jobStatusSelected == "Please Select" || jobStatusSelected.isEmpty())) {
                    Toast.makeText(this, "Please select a job status for Issue Type 'M'", Toast.LENGTH_SHORT).show()
                    isValid = false
                    break
                }

                // Submitted values come from the adapter's label objects.
                val updatedLabel = label.copy()
                updatedLabels.add(updatedLabel)
            }

            // Yes hands the collected labels to sendPostRequest; No only closes the dialog and
            // leaves the form as it is.
            if (isValid) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Confirm Submission")
                builder.setMessage("Are you sure you want to submit?")
                builder.setPositiveButton("Yes") { _, _ ->
                    sendPostRequest(updatedLabels)
                }
                builder.setNegativeButton("No") { dialog, _ ->
                    dialog.dismiss()
                }
                builder.create().show()
            } else {
                Toast.makeText(this, "Please fill in all required fields.", Toast.LENGTH_SHORT).show()
            }
        }

    }

    // Function to show date picker dialog
    private fun showDatePickerDialog(onDateSet: (year: Int, month: Int, day: Int) -> Unit) {
        // The dialog opens on today's date in the device's time zone. The month passed to the
        // callback is zero-based as in Calendar, which matches the Calendar.set call in the
        // caller.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDayOfMonth ->
            onDateSet(selectedYear, selectedMonth, selectedDayOfMonth)
        }, year, month, day)

        datePickerDialog.show()
    }

    /**
     * Returns the start of today in the device's time zone, written in UTC as "yyyy-MM-dd
     * HH:mm:ss". At UTC+4 local midnight comes out as 20:00:00 on the previous day, and at UTC-5
     * as 05:00:00 on the same day.
     */
    fun getCurrentTimeZero(): String {
        // Get the current local date and time and set time to 00:00:00.000
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // Set to UTC timezone
        val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Only the instant is carried over; the formatter's UTC zone set below is what decides the
        // written fields.
        utcCalendar.timeInMillis = calendar.timeInMillis

        // Define the date format
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

        // Format the date according to the specified format
        return dateFormat.format(utcCalendar.time)
    }


    // Function to show time picker dialog
    private fun showTimePickerDialog(onTimeSet: (hour: Int, minute: Int) -> Unit) {
        // Starts at the current hour and minute in 24-hour mode, so the chosen hour reaches the
        // caller as 0 to 23.
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        val timePickerDialog = TimePickerDialog(this, { _, selectedHour, selectedMinute ->
            onTimeSet(selectedHour, selectedMinute)
        }, hour, minute, true)

        timePickerDialog.show()
    }

    /**
     * Adds one remark card. Its text is kept in encodedAdviceTexts at the card's position in
     * remarksContainer, and its sketch in encodedAdviceImages under its upload view's id.
     */
    private fun addRemarkField() {
        // The count is raised before the card exists, so the new card's heading and the padding
        // loop below both use the new count.
        remarkCount++

        val inflater = LayoutInflater.from(this)
        // With attachToRoot false, inflate returns the card itself rather than the container,
        // which is what the findViewById calls below need.
        val remarkView = inflater.inflate(R.layout.remark_input, remarksContainer, false)
        val imageView: ImageView = remarkView.findViewById(R.id.image_view)
        val uploadImageView: ImageView = remarkView.findViewById(R.id.image_view_upload)
        // Every inflated card shares the layout's upload view id, so each card gets a fresh one.
        // That id finds the view again in onActivityResult and keys its sketch in
        // encodedAdviceImages.
        uploadImageView.id = View.generateViewId()

        val headingTextView: TextView = remarkView.findViewById(R.id.heading)
        // Numbered by the count, so with two cards present the new one reads "Remark 3".
        headingTextView.text = "Remark $remarkCount"

        remarksContainer.addView(remarkView)

        val cancelButton: ImageView = remarkView.findViewById(R.id.cancel_button)
        cancelButton.setOnClickListener {
            // The position must be read before removeView, as indexOfChild returns -1 once the
            // card is gone. It is the same slot the text watcher writes to.
            val index = remarksContainer.indexOfChild(remarkView)
            // Remove the remark view from the container
            remarksContainer.removeView(remarkView)

            // Update remark headings after removing a remark
            updateRemarkHeadings()

            // Removing the slot keeps the list aligned with the remaining cards. With texts [a, b,
            // c], cancelling the second card leaves [a, c], remarkCount 2, and headings Remark 1
            // and Remark 2.
            encodedAdviceTexts.removeAt(index)
            encodedAdviceImages.remove(uploadImageView.id)

            remarkCount--
        }

        val editButton: ImageView = remarkView.findViewById(R.id.edit_button)
        val cameraButton: ImageView = remarkView.findViewById(R.id.edit_img)
        val editText: EditText = remarkView.findViewById(R.id.edt_view)

        // Pads the list so the new card has a slot at its position. The first card raises
        // remarkCount to 1 and adds one empty string; cards are only appended, so the new slot is
        // always at the end.
        while (encodedAdviceTexts.size < remarkCount) {
            encodedAdviceTexts.add("")
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val textInput = s.toString()
                // The card's own position in remarksContainer is its index
                encodedAdviceTexts[remarksContainer.indexOfChild(remarkView)] = textInput
            }
        })
        // The edit and camera buttons toggle the card between its text field and its sketch area;
        // each hides itself and shows the other.
        editButton.setOnClickListener {
            imageView.visibility  = View.GONE
            cameraButton.visibility = View.VISIBLE
            editButton.visibility = View.GONE
            editText.visibility = View.VISIBLE
            editText.requestFocus() // Set focus to the EditText
        }

        cameraButton.setOnClickListener {
            editButton.visibility = View.VISIBLE
            editText.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            cameraButton.visibility = View.GONE

        }

        // Tapping the sketch placeholder opens the drawing screen and swaps the placeholder for
        // the upload view, where onActivityResult will place the drawing.
        imageView.setOnClickListener {
            showSketchDrawActivity(uploadImageView)
            imageView.visibility  = View.GONE
            uploadImageView.visibility = View.VISIBLE
        }
    }

    /**
     * Renumbers every remaining card from its position, so headings stay 1 to n after a card in
     * the middle is removed.
     */
    private fun updateRemarkHeadings() {
        val childCount = remarksContainer.childCount
        for (i in 0 until childCount) {
            val remarkView = remarksContainer.getChildAt(i)
            val headingTextView: TextView = remarkView.findViewById(R.id.heading)
            headingTextView.text = "Remark ${i + 1}"
        }
    }


    /**
     * Sends the card's generated view id so the result can be matched to the card's upload view.
     */
    private fun showSketchDrawActivity(imageView: ImageView) {
        val intent = Intent(this, SketchDrawActivityForChat::class.java)
        intent.putExtra("imageViewId", imageView.id)
        startActivityForResult(intent, PICK_IMAGE_REQUEST_REMARK_SKETCH)
    }

    /**
     * Writes a JPEG at quality 100. Base64.DEFAULT breaks the output into lines with newline
     * characters, unlike NO_WRAP in the ByteArray overload.
     */
    private fun encodeToBase64(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * Encodes raw bytes as a single line with no newline characters.
     */
    private fun encodeToBase64(data: ByteArray): String {
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    /**
     * The three request codes are checked in separate blocks. A cancelled drawing, or one without
     * a "filePath" extra, leaves the fields as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMAGE_REQUEST_REMARK_SKETCH && resultCode == RESULT_OK && data != null) {
            val filePath = data.getStringExtra("filePath")
            // The id is read from the drawing screen's result. -1 means none was given, and then
            // nothing is stored.
            val imageViewId = data.getIntExtra("imageViewId", -1)
            if (filePath != null && imageViewId != -1) {
                val bitmap = BitmapFactory.decodeFile(filePath)
                // The ?. calls skip the view when no view with that id is in the layout, while the
                // encoded image is still stored.
                val imageView = findViewById<ImageView>(imageViewId)
                imageView?.setImageBitmap(bitmap)
                val encodedBitmap = encodeToBase64(bitmap)
                // Kept by the card's upload view id, so a redrawn sketch replaces the card's
                // earlier one.
                encodedAdviceImages[imageViewId] = encodedBitmap

                // Once a sketch is set, tapping it opens a preview of this bitmap.
                imageView?.setOnClickListener {
                    previewImage(bitmap)
                }
            }
        }


        if (requestCode == PICK_IMAGE_REQUEST_ENGINEER_SIGN && resultCode == RESULT_OK && data != null) {
            val filePath = data.getStringExtra("filePath")

            if (filePath != null) {
                // The engineer's signature is shown in imageViewCustomer and the drawing button is
                // hidden. A tap now previews the signature rather than opening the drawing screen
                // again.
                imageViewCustomer.visibility = View.VISIBLE
                signOfEngineer.visibility = View.GONE
                val bitmap = BitmapFactory.decodeFile(filePath)
                imageViewCustomer.setImageBitmap(bitmap)
                encodedTechnicianSignature = encodeToBase64(bitmap)

                imageViewCustomer.setOnClickListener{
                    previewImage(bitmap)
                }
            }
        }

        if (requestCode == PICK_IMAGE_REQUEST_CLIENT_SIGN && resultCode == RESULT_OK && data != null) {
            val filePath = data.getStringExtra("filePath")
            if (filePath != null) {
                // Same flow for the client's signature, which is shown in imageViewClient and
                // stored in encodedClientSignature.
                imageViewClient.visibility = View.VISIBLE
                signOfCustomer.visibility = View.GONE
                val bitmap = BitmapFactory.decodeFile(filePath)
                imageViewClient.setImageBitmap(bitmap)
                encodedClientSignature = encodeToBase64(bitmap)
                imageViewClient.setOnClickListener{
                    previewImage(bitmap)
                }

            }
        }

    }

    /**
     * The bitmap reaches the preview screen as a file path in the Intent extra; a failed save
     * shows a toast instead.
     */
    private fun previewImage(bitmap: Bitmap) {
        val filePath = saveBitmapToFile(this, bitmap) // Helper function to save bitmap to file
        if (filePath != null) {
            val intent = Intent(this, ImagePreviewActivity::class.java)
            intent.putExtra("filePath", filePath)
            startActivity(intent)
        } else {
            Toast.makeText(this, "Failed to save image for preview", Toast.LENGTH_SHORT).show()
        }
    }

    // Helper function to save bitmap to a temporary file
    fun saveBitmapToFile(context: Context, bitmap: Bitmap): String? {
        val filename = "preview_image.png"
        val file = File(context.cacheDir, filename)
        var fileOutputStream: FileOutputStream? = null
        try {
            fileOutputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            return file.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }
    /**
     * Header fields are filled each time the job-card list changes and is not null, using the card
     * that getJobCardByProjectName finds for jobCode. When there is no match the header is left as
     * it was.
     */
    private fun observeViewModel(jobCode: String) {

        viewModel.jobCard.observe(this, Observer { jobCards ->
            if (jobCards != null) {
                val jobCard = viewModel.getJobCardByProjectName(jobCode)
                jobCard?.let {

                    customerName.text = ": ${it.customerName}"
                    mcSrNo.text = ": ${it.mcSrNo}"
                    openDate.text = ": ${it.openDate}"
                    customerAddress.text = ": Dubai"
                    // Model and make are joined when a model exists. Model "X1" with make "Y"
                    // shows ": X1, Y"; an empty model shows ": Y".
                    val mcModelText = if (it.mcModel.isNotEmpty()) {
                        "${it.mcModel}, ${it.machineMake}"
                    } else {
                        it.machineMake

                    }
                    mcModel.text = ": $mcModelText"
                }
            }
        })

        viewModel.loading.observe(this, Observer { isLoading ->
        })
        viewModel.error.observe(this, Observer { error ->
        })
    }

    /**
     * Flattens the labels of every service check of every item into one list. Service checks with
     * a null label list add nothing.
     */
    private fun processResponse(checklistItems: List<ChecklistItem>) {
        val labels = mutableListOf<Label>()
        for (item in checklistItems) {
            for (serviceCheck in item.serviceCheckList) {
                serviceCheck.label?.let { labels.addAll(it) }
            }

        }
    }

    /**
     * Builds the whole request from the form's fields and the activity's extras and sends it
     * asynchronously. The screen is left only when the server reports success.
     */
    private fun sendPostRequest(labels: List<Label>) {

        progressBar.visibility = View.VISIBLE

        // Fetch current user ID from SharedPreferences
        val sharedPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val currentUserId = sharedPref.getInt("currentUserId", 0)
        // Both ids come from the launching Intent as strings; a missing or non-numeric value is
        // sent as id 0.
        val projectId = intent.getStringExtra("jobId")
        val taskId = intent.getStringExtra("taskId")

        // Prepare signatures
        val customerSignature = ClientSignatures(
            fileContent = encodedClientSignature ?: "",
            taskFileExt = "jpg"
        )
        val technicianSignature = TechnicianSignatures(
            fileContent = encodedTechnicianSignature ?: "",
            taskFileExt = "jpg"
        )

        // Prepare advice images and texts
        val adviceImages = encodedAdviceImages.values.map { base64Image ->
            AdviceImage(fileContent = base64Image, taskFileExt = "jpg")
        }

        val adviceTexts = encodedAdviceTexts.filter { it.isNotBlank() }.map { text ->
            AdviceImage(fileContent = text, taskFileExt = "text")
        }

        val allItems = adviceImages + adviceTexts

        // One entry per label. An id that is not an integer becomes 0, the "Please Select"
        // placeholder becomes an empty status, and the remarks are sent as quantity.
        val serviceList = labels.map { label ->
            Servicelist(
                checkListDetailId = label.id.toIntOrNull() ?: 0,
                jobstatus = if (label.status == "Please Select") "" else label.status ?: "",
                quantity = label.remarks ?: ""
            )
        }

        // The checklist date is the one picked in the date dialog, or else today's local midnight,
        // both in UTC.
        val date = pickedDate ?: getCurrentTimeZero()
        // Read from the EditText at send time, like the hmReading value below.
        val customerName = clientName.text.toString()
        // Build the request body
        val postRequest = CheckListDetails(
            adviceImage = allItems,
            checklistEntryDate = date,
            clientName = customerName,
            clientSignatures = customerSignature,
            from = FromCheckList(id = currentUserId),
            hmReading = hmReading.text.toString(),
            project = ProjectCheckList(id = projectId?.toIntOrNull() ?: 0),
            servicelist = serviceList,
            task = TaskCheckList(id = taskId?.toIntOrNull() ?: 0),
            technicianSignatures = technicianSignature
        )

        // Make the API call
        val call = RetrofitClient.instance.saveCheckListDataDetails(postRequest)
        // The callbacks run after the request ends, and the progress bar is hidden on every
        // outcome.
        call.enqueue(object : Callback<ApiResponseCheckList> {
            override fun onResponse(call: Call<ApiResponseCheckList>, response: Response<ApiResponseCheckList>) {
                if (response.isSuccessful) {
                    progressBar.visibility = View.GONE
                    val responseBody = response.body()

                    // An HTTP success is not enough: the body must exist and have result_code 0.
                    // Only then does the activity return RESULT_OK with a "result_message" and
                    // finish; any other body is shown in the toast and the form stays open.
                    if (responseBody != null && responseBody.result_code == 0) { // Check for successful result code
                        // Set result to indicate success and finish activity
                        val resultIntent = Intent()
                        resultIntent.putExtra("result_message", "CheckList completed")
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish() // Close the activity
                    } else {
                        // Handle unexpected successful response
                        Toast.makeText(this@CheckListActivity, "Failed to save data: $responseBody", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Handle error response
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@CheckListActivity, "Failed to save data: ${response.message()}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<ApiResponseCheckList>, t: Throwable) {
                // Handle error and hide progress bar
                progressBar.visibility = View.GONE
                Toast.makeText(applicationContext, "Error: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }



    /**
     * The "jobId" extra must be present and hold an integer, since !! and toInt() throw otherwise.
     * Only the first returned item's service checks fill the spinner, and an empty list leaves the
     * spinner and the labels unchanged.
     */
    private fun fetchAndPopulateSpinner() {
        val sharedPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val currentUserId = sharedPref.getInt("currentUserId", 0)
        val projectId = intent.getStringExtra("jobId")!!
        progressBar.visibility = View.VISIBLE

        val apiService = RetrofitClient.instance
        val call = apiService.getJobChecklistDetails(currentUserId, projectId.toInt())
        call.enqueue(object : Callback<List<ChecklistItem>> {
            override fun onResponse(call: Call<List<ChecklistItem>>, response: Response<List<ChecklistItem>>) {
                // The bar is hidden before the success check, so it goes away on both HTTP
                // outcomes.
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val checklistItems = response.body()

                    if (checklistItems != null && checklistItems.isNotEmpty()) {
                        serviceCheckList = checklistItems.first().serviceCheckList
                        val checkListNames = serviceCheckList.map { it.checkListName }
                        val customAdapter = CustomSpinnerAdapter(this@CheckListActivity, checkListNames)
                        customAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        spinner.adapter = customAdapter
                        // The first checklist is selected, and its labels are loaded directly
                        // here.
                        spinner.setSelection(0)

                        val filteredLabels = serviceCheckList.find { it.checkListName == checkListNames.first() }?.label ?: emptyList()
                        customAdapter.setSelectedPosition(0)
                        customAdapter.notifyDataSetChanged()
                        adapter.updateLabels(filteredLabels)

                        // Replaces the listener set in onCreate and adds a background colour for
                        // each position.
                        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                                // Colours cycle every four entries: position 5 gives 5 % 4 = 1,
                                // which is yellow. The else branch is not reached for positions 0
                                // and above.
                                val color = when (position % 4) {
                                    0 -> R.color.green
                                    1 -> R.color.yellow
                                    2 -> R.color.light_orange
                                    3 -> R.color.light_purple
                                    else -> R.color.green
                                }
                                spinner.setBackgroundColor(ContextCompat.getColor(this@CheckListActivity,color))
                                // Labels are found by name through checkListNames, so two
                                // checklists with the same name both load the first one's labels.
                                adapter.updateLabels(serviceCheckList.find { it.checkListName == checkListNames[position] }?.label ?: emptyList())

                            }

                            override fun onNothingSelected(parent: AdapterView<*>) {}
                        }
                    }
                } else {

                    response.errorBody()?.string()
                    Toast.makeText(this@CheckListActivity, "Failed to fetch data ", Toast.LENGTH_SHORT).show()

                }
            }

            override fun onFailure(call: Call<List<ChecklistItem>>, t: Throwable) {
                progressBar.visibility = View.GONE
                t.printStackTrace()
                Toast.makeText(this@CheckListActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }


    /**
     * Sends the same request as fetchAndPopulateSpinner, with the same "jobId" requirement. It
     * shows the first checklist's name in checklistName and passes the items to processResponse.
     */
    private fun fetchJobChecklistDetails() {
        val sharedPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val currentUserId = sharedPref.getInt("currentUserId", 0)

        val projectId = intent.getStringExtra("jobId")!!

        progressBar.visibility = View.VISIBLE


        val apiService = RetrofitClient.instance

        val call = apiService.getJobChecklistDetails(currentUserId, projectId.toInt())

        call.enqueue(object : Callback<List<ChecklistItem>> {
            override fun onResponse(call: Call<List<ChecklistItem>>, response: Response<List<ChecklistItem>>) {
                if (response.isSuccessful) {
                    progressBar.visibility = View.GONE

                    response.body()?.let {

                        // The name is set only when the first item has at least one service check.
                        if (it.isNotEmpty() && it[0].serviceCheckList.isNotEmpty()) {
                            val checkListName = it[0].serviceCheckList[0].checkListName
                            checklistName.text = checkListName
                        }

                        processResponse(it)
                    }
                } else {
                    Log.e("CheckListActivity", "Failed to fetch data: ${response.message()}")
                    Toast.makeText(this@CheckListActivity, "Failed to fetch data ", Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<List<ChecklistItem>>, t: Throwable) {
                progressBar.visibility = View.GONE
                Log.e("CheckListActivity", "Error: ${t.message}", t)
                Toast.makeText(this@CheckListActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
