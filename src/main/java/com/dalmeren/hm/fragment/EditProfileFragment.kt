/*
 * Lets the user edit first name, last name and mobile number, prefilled from navigation arguments,
 * and optionally pick a new profile picture. onCreate sets up the image-pick launcher and a
 * connectivity receiver before onCreateView wires the views, so the launcher exists by the time
 * the edit-image icon is tapped. On update, the field values, the stored user id and a Base64
 * image go to ProfileViewModel, and the progress bar stays visible until the updateResponse or
 * errorMessage observer hides it. The receiver is registered in onResume and unregistered in
 * onPause, and asks the view model to retry when a connection is reported.
 */
package com.dalmeren.hm.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.dalmeren.hm.R
import com.dalmeren.hm.model.UserUpdateData
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.dhaval2404.imagepicker.ImagePicker
import unnamed.ProfileViewModel

class EditProfileFragment : Fragment() {


    lateinit var backButton: ImageView
    lateinit var editImage: ImageView
    lateinit var imageEdit: ImageView
    lateinit var update: Button
    lateinit var firstName: EditText
    lateinit var lastName: EditText
    lateinit var mobileNumber: EditText
    /**
     * Stays null until a picker result with RESULT_OK and a non-null data URI arrives; while null,
     * the update sends an empty image string.
     */
    private var selectedImageUri: Uri? = null
    private val profileViewModel : ProfileViewModel by viewModels()
    /**
     * Guards against registering twice or unregistering a receiver that was never registered,
     * which Android rejects with an exception.
     */
    private var isReceiverRegistered: Boolean = false
    private var lastUserData: UserUpdateData? = null
    private lateinit var networkChangeReceiver: BroadcastReceiver
    lateinit var progressBar: ProgressBar
    /**
     * Assigned in onCreate, because registerForActivityResult must be called before the fragment
     * is started.
     */
    lateinit var imagePickLauncher: ActivityResultLauncher<Intent>


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_edit_profile, container, false)
        val userName = arguments?.getString("userName")
        val userLastName = arguments?.getString("userLastName")
        val mobileNo = arguments?.getString("mobileNo")
        // Defaults to 0 when no id is stored; it is read once here, so every update click sends
        // the value captured when the view was created.
        val currentUserId = requireActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            .getInt("currentUserId", 0)

        progressBar = view.findViewById(R.id.progress_bar)
         firstName = view.findViewById(R.id.first_name)
         lastName = view.findViewById(R.id.last_name)
         mobileNumber = view.findViewById(R.id.mobile_number)

        // A missing argument gives null, which leaves the field empty.
        firstName.setText(userName)
        lastName.setText(userLastName)
        mobileNumber.setText(mobileNo)

        backButton = view.findViewById(R.id.back_arrow_edit)
        editImage = view.findViewById(R.id.edit_user_image)
        update = view.findViewById(R.id.update)


        backButton.setOnClickListener {
            findNavController().navigate(R.id.action_editProfileFragment2_to_settingFragment2)
        }

        imageEdit = view.findViewById(R.id.edit_image)
        imageEdit.setOnClickListener {
            // Builds a picker intent with square crop, compress(512) and a 512x512 limit, then
            // launches it through imagePickLauncher so the result reaches the callback set up in
            // onCreate.
            ImagePicker.with(this) // Use fragment context
                .cropSquare()
                .compress(512)
                .maxResultSize(512, 512)
                .createIntent { intent ->
                    imagePickLauncher.launch(intent) // Use the ActivityResultLauncher
                }
        }


        update.setOnClickListener {
            // These locals shadow the EditText properties; each initializer still reads the
            // property, since the local is not in scope until its own declaration ends.
            val firstName = firstName.text.toString()
            val lastName = lastName.text.toString()
            val phoneNo = mobileNumber.text.toString()
            val userId = currentUserId.toString()
            // The image is encoded only at click time; with no picked image, or a stream that
            // cannot be opened, imageBase64 is "". The extension is always sent as "jpeg",
            // whatever format was picked.
            val imageBase64 = selectedImageUri?.let { convertImageToBase64(it) } ?: ""
            val profileExtension = "jpeg"

            val updateProfileData = UserUpdateData(
                id = userId,
                firstName = firstName,
                lastName = lastName,
                mobileNo = phoneNo,
                profileImageContent = imageBase64,
                profileImageExt = profileExtension
            )

            updateProfile(updateProfileData)


        }


        // Bound to viewLifecycleOwner, so it stops when the view is destroyed. Codes 0 and 1 both
        // navigate back to settings, with code 1 showing the error text; any other code only hides
        // the spinner.
        profileViewModel.updateResponse.observe(viewLifecycleOwner, { response ->
            if (response != null) {
                progressBar.visibility = View.GONE
                if (response.result_code == 1) {
                    // Handle error case
                    findNavController().navigate(R.id.action_editProfileFragment2_to_settingFragment2)
                    Toast.makeText(requireContext(), "Error: ${response.result_text}", Toast.LENGTH_SHORT).show()
                } else if (response.result_code == 0) {
                    // Navigate to SettingsFragment
                    val bundle = Bundle().apply {
                        // The email comes from the response even though this screen does not edit
                        // it.
                        putString("updatedUserName", response.firstName)
                        putString("updatedLastName", response.lastName)
                        putString("updatedEmail", response.email)
                    }
                    findNavController().navigate(R.id.action_editProfileFragment2_to_settingFragment2, bundle)
                    Toast.makeText(requireContext(), response.result_text, Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Unlike a response, an error leaves the user on this screen, so they can correct the
        // input and tap update again.
        profileViewModel.errorMessage.observe(viewLifecycleOwner, Observer { errorMessage ->
            if (errorMessage != null) {
                // Handle case when the error message is not null
                progressBar.visibility = View.GONE
                Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show()
            }
        })

        return view
    }



    private fun updateProfile(updateRequest: UserUpdateData) {
        // Hidden again only by the two observers in onCreateView.
        progressBar.visibility = View.VISIBLE
        profileViewModel.updateProfile(updateRequest)
    }




    /**
     * Reads the whole image into memory; Base64.DEFAULT wraps the output with line breaks. A null
     * stream yields null, which the caller turns into "".
     */
    private fun convertImageToBase64(imageUri: Uri): String? {
        val inputStream = requireContext().contentResolver.openInputStream(imageUri)
        val imageBytes = inputStream?.readBytes()
        inputStream?.close()

        return if (imageBytes != null) {
            Base64.encodeToString(imageBytes, Base64.DEFAULT)

        } else {
            null // Return null if inputStream is null
        }
    }




    /**
     * Loads the URI with a circle-crop transform into the given view.
     */
    fun setProfilePic(context: Context, imageUri: Uri, imageView: ImageView) {
        Glide.with(context)
            .load(imageUri)
            .apply(RequestOptions.circleCropTransform())
            .into(imageView)
    }




    override fun onResume() {
        super.onResume()
        // The flag stops a second registration if onResume runs again without an onPause in
        // between.
        if (!isReceiverRegistered) {
            // Register the network change receiver when the fragment is visible
            requireActivity().registerReceiver(
                networkChangeReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
            isReceiverRegistered = true
        }
    }

    override fun onPause() {
        super.onPause()
        if (isReceiverRegistered) {
            // Unregister the network change receiver when the fragment is not visible
            requireActivity().unregisterReceiver(networkChangeReceiver)
            isReceiverRegistered = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize networkChangeReceiver
        networkChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    // Check network connectivity
                    val connectivityManager =
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // activeNetworkInfo is null when there is no network, which makes isConnected
                    // false.
                    val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
                    val isConnected: Boolean = activeNetwork?.isConnectedOrConnecting == true

                    if (isConnected) {
                        // CONNECTIVITY_ACTION is sticky, so registering in onResume can deliver it
                        // at once; retryUpdate may therefore run on each resume while the device
                        // is online.
                        profileViewModel.retryUpdate()
                    }
                } catch (e: Exception) {
                    // Exceptions are printed and swallowed, so a failed check never crashes the
                    // receiver.
                    e.printStackTrace()
                }
            }
        }

        // Initialize the ActivityResultLauncher for picking an image
        imagePickLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                    if (data != null) {
                        val fileUri = data.data
                        if (fileUri != null) {
                            selectedImageUri = fileUri
                            // The preview goes into editImage, not imageEdit, which is the tap
                            // target; unlike setProfilePic, no circle crop is applied here.
                            Glide.with(requireContext()).load(selectedImageUri).into(editImage)
                        }
                    }
                }
            }
        )
    }

}
