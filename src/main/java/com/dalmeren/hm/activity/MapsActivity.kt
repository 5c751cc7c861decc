/*
 * Returns a location for ChatActivity. It asks for fine location permission if needed, and a
 * denial closes the screen without a result. With permission, it reads the last known fix, looks
 * up its address, and shows both. Send stays disabled until that succeeds. The Send listener is
 * set inside the success callback and keeps that fix, so the result always matches the address
 * shown.
 */
package com.dalmeren.hm.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.util.Base64
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dalmeren.hm.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Picks the location ChatActivity sends: the device's last known fix, its address from Geocoder
 * and a plain picture standing for the map. "Send" returns "latitude", "longitude", "address" and
 * the Base64 "mapImage" with RESULT_OK.
 */
class MapsActivity : AppCompatActivity() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var addressText: TextView
    private lateinit var sendButton: Button
    private val REQUEST_LOCATION_PERMISSION = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        addressText = findViewById(R.id.addressText)
        sendButton = findViewById(R.id.sendLocationButton)
        // Kept disabled until a fix arrives, so Send can never return without coordinates.
        sendButton.isEnabled = false
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fetchLocation()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results of other permission requests are ignored.
        if (requestCode != REQUEST_LOCATION_PERMISSION) return
        // A cancelled request has an empty grantResults; firstOrNull then gives null, which counts
        // as denied. finish then returns RESULT_CANCELED.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            fetchLocation()
        } else {
            Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Called only once the permission check or grant has passed.
     */
    @SuppressLint("MissingPermission")
    private fun fetchLocation() {
        // lastLocation is null when the device has no recent fix; Send then stays disabled.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            if (location == null) {
                addressText.text = "Location not available"
                return@addOnSuccessListener
            }
            // An IOException, for example with no network, gives null, which shows as "Unknown
            // location". The lookup runs on the main thread.
            val addresses = try { Geocoder(this, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1) } catch (e: IOException) { null }
            val address = addresses?.firstOrNull()?.getAddressLine(0) ?: "Unknown location"
            addressText.text = "$address\nLat: ${location.latitude}, Lon: ${location.longitude}"
            sendButton.isEnabled = true
            // Set only after a fix, and the listener keeps this location and address.
            sendButton.setOnClickListener {
                val data = Intent()
                    .putExtra("latitude", location.latitude)
                    .putExtra("longitude", location.longitude)
                    .putExtra("address", address)
                    .putExtra("mapImage", mapImage())
                // ChatActivity reads these four extras from the RESULT_OK data.
                setResult(RESULT_OK, data)
                finish()
            }
        }
    }

    /**
     * A plain one-colour picture stands for the map, as Base64 PNG for MessageAdapter to decode.
     */
    private fun mapImage(): String {
        // 160 by 90 pixels, a 16:9 picture filled with one colour.
        val bitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(46, 125, 50))
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // DEFAULT inserts line breaks into the Base64 text; a DEFAULT decode accepts them.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }
}
