/*
 * Shows the signed-in user's name and email from the private "MyPrefs" store on the settings
 * screen, and falls back to navigation arguments. It also wires four actions: editing the profile
 * with the stored fields as a bundle, a password-change dialog, a privacy page opened by a view
 * intent, and a confirmed sign-out. onCreateView must run before any click handler, because it
 * sets the lateinit views, the shared dialog and the default preferences that those handlers use.
 * onCreate registers an image-picker callback that loads the chosen image into userImage, cropped
 * to a circle.
 */
package com.dalmeren.hm.fragment

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.dalmeren.hm.R
import com.dalmeren.hm.activity.LoginActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputLayout

class SettingFragment : Fragment() {

    lateinit var userImage : ImageView
    lateinit var editProfile : ImageView
    lateinit var userName : TextView
    lateinit var userEmail : TextView
    lateinit var password : ImageView
    lateinit var signOut : Button
    lateinit var dialog: Dialog
    /**
     * Set only by the image-picker callback when its result carries a data Uri; reading it before
     * then throws UninitializedPropertyAccessException.
     */
    lateinit var selectedImageUri : Uri
    lateinit var imagePickLauncher : ActivityResultLauncher<Intent>
    lateinit var linkPrivacyPolicy : TextView
    /**
     * Default shared preferences, used here only for the isLoggedIn flag, which is kept apart from
     * the "MyPrefs" profile fields.
     */
    private lateinit var preferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_setting, container, false)

        // A missing string key yields the "" default, and a missing user id yields 0.
        val sharedPref = requireActivity().getSharedPreferences(
            "MyPrefs",
            Context.MODE_PRIVATE
        )
        val receivedFirstName = sharedPref.getString("currentUserName", "")
        val receivedLastName = sharedPref.getString("currentUserLastName", "")
        // Assigned here rather than in onCreate, so handleLogout relies on onCreateView having run
        // first.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val receivedEmail = sharedPref.getString("currentEmail", "")
        val receivedMobileNo = sharedPref.getString("currentMobile", "")
        val receivedGender = sharedPref.getString("currentGender", "")
        val userId = sharedPref.getInt("currentUserId", 0)

        // to get the updated profile
        val updatedUserName = arguments?.getString("updatedUserName")
        val updatedUserLastName = arguments?.getString("updatedLastName")
        val updatedUserEmail = arguments?.getString("updatedEmail")
        val bar: ProgressBar = root.findViewById(R.id.progress_bar)
        userImage = root.findViewById(R.id.user_image)
        editProfile = root.findViewById(R.id.edit_profile)
        userName = root.findViewById(R.id.user_name)
        userEmail = root.findViewById(R.id.user_email)
        password = root.findViewById(R.id.change_password)
        linkPrivacyPolicy = root.findViewById(R.id.privacyPolicyView)

        linkPrivacyPolicy.setOnClickListener {
            val url = "https://app.example/privacypolicy/"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }
        signOut = root.findViewById(R.id.signOut)
        // Sign-out always goes through a confirmation dialog first instead of logging out at once.
        signOut.setOnClickListener {
            onBackPressed()
        }

        // A single Dialog per view, which every passwordChange call reuses after swapping its
        // content view.
        dialog = Dialog(requireContext())


        editProfile.setOnClickListener {
            val bundle = Bundle().apply {
                putString("userName", receivedFirstName)
                putString("userLastName", receivedLastName)
                putString("mobileNo",receivedMobileNo)
                putString("gender",receivedGender)
                // The id travels as a String, so a stored id of 42 arrives as "42" and a missing
                // id as "0".
                putString("userId",userId.toString())
            }
            findNavController().navigate(
                R.id.action_settingFragment2_to_editProfileFragment2, bundle
            )
        }
        password.setOnClickListener {
            passwordChange()
        }

        // Missing keys produce " " for the name and an empty email, while a stored null renders as
        // the text "null".
        userName.text = receivedFirstName + " " + receivedLastName
        userEmail.text = receivedEmail.toString()

        // Runs only when getString returns null rather than the "" default; absent arguments would
        // then show "null null".
        if (receivedFirstName == null) {
            userName.text = updatedUserName + " " + updatedUserLastName
            userEmail.text = updatedUserEmail.toString()
        }

        return root
    }

    /**
     * Checks resolveActivity first, so a device without a handler logs a message instead of
     * throwing ActivityNotFoundException.
     */
    private fun openWebPage(url: String) {

        val webPage = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, webPage)

        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            Log.d("SettingFragment", "Opening web page: $url")
            startActivity(intent)
        } else {
            Log.d("SettingFragment", "No activity found to handle the intent")
        }

    }

    private fun onBackPressed(){
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        // Because setCancelable(false) is set, back presses and outside taps leave the dialog
        // open, and only Yes or No close it.
        builder.setMessage("Do you want to sign out?")
            .setTitle("Alert!")
            .setCancelable(false)
            .setPositiveButton("Yes") { _, _ ->
                // When the user clicks yes the user is logged out
              handleLogout()
            }
            .setNegativeButton("No") { dialog, _ ->
                // If user click no then dialog box is canceled.
                dialog.cancel()
            }
        val alertDialog: AlertDialog = builder.create()
        // Show the Alert Dialog box
        alertDialog.show()
    }

    /*
    imageUri is the image that we want to set and imageView is the imageView we want to apply the image on.
     */
    private fun setProfilePic(context: Context, imageUri: Uri?, imageView: ImageView) {
        // Glide loads asynchronously, applies a circle crop and then sets the result on the given
        // view.
        Glide.with(context).load(imageUri)
            .apply(RequestOptions.circleCropTransform()).into(imageView)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate because the Activity Result API requires registration before the
        // fragment reaches STARTED.
        imagePickLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    data.data?.let {
                        selectedImageUri = it
                    }
                }
                // Loads whatever selectedImageUri currently holds into userImage.
                setProfilePic(requireContext(), selectedImageUri, userImage)
            }
        }
    }

    private fun handleLogout() {
        // apply() writes asynchronously, but the in-memory value is already false when
        // LoginActivity starts.
        preferences.edit().putBoolean("isLoggedIn", false).apply()
        val intent = Intent(requireContext(), LoginActivity::class.java)
        startActivity(intent)
        // Finishing the host activity means back from the login screen does not return to
        // settings.
        requireActivity().finish()
    }

    private fun passwordChange(){
        // Re-inflating on each call gives fresh input fields, so stroke colors and text from the
        // previous opening are not carried over.
        dialog.setContentView(R.layout.password_change_dialog)
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val textInputLayout1 = dialog.findViewById<TextInputLayout>(R.id.textInputLayout1)
        val textInputLayout2 = dialog.findViewById<TextInputLayout>(R.id.textInputLayout2)
        val textInputLayout3 = dialog.findViewById<TextInputLayout>(R.id.textInputLayout3)

        // Set stroke color
        textInputLayout1.setBoxStrokeColor(ContextCompat.getColor(requireContext(), R.color.grey_dark))
        textInputLayout2.setBoxStrokeColor(ContextCompat.getColor(requireContext(), R.color.grey_dark))
        textInputLayout3.setBoxStrokeColor(ContextCompat.getColor(requireContext(), R.color.grey_dark))

        // Set click listeners
        textInputLayout1.setOnClickListener {
            // Change stroke color when clicked
            textInputLayout1.setBoxStrokeColor(ContextCompat.getColor(requireContext(), R.color.primary))
            // Forces a redraw with the new stroke color; the color stays primary until the dialog
            // is reopened.
            textInputLayout1.invalidate()
        }

        textInputLayout2.setOnClickListener {
            // Change stroke color when clicked
            textInputLayout2.setBoxStrokeColor(ContextCompat.getColor(requireContext(), R.color.primary))
            textInputLayout2.invalidate()
        }

        textInputLayout3.setOnClickListener {
            // Change stroke color when clicked
            textInputLayout3.setBoxStrokeColor(ContextCompat.getColor(requireContext(), R.color.primary))
            textInputLayout3.invalidate()
        }

        val imageClose = dialog.findViewById<ImageView>(R.id.cancel_button)

        imageClose.setOnClickListener {
            // Dismiss only hides the dialog, so the same instance stays available for the next
            // passwordChange call.
            dialog.dismiss()
        }
        dialog.show()

   }

}
