/*
 * Sends a user profile update through Retrofit without blocking and reports the outcome through
 * two LiveData streams. A successful HTTP reply is posted as an UpdateResponse. An HTTP error or a
 * failed call is posted as a text message. The last data submitted is kept so that a retry can
 * send it again unchanged.
 */
package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.model.UpdateResponse
import com.dalmeren.hm.model.UserUpdateData

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileViewModel : ViewModel() {

    private val _updateResponse = MutableLiveData<UpdateResponse>()
    val updateResponse: LiveData<UpdateResponse> get() = _updateResponse

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> get() = _errorMessage

    /**
     * Null until updateProfile has run once, and retryUpdate does nothing while it stays null.
     */
    private var lastUserData: UserUpdateData? = null

    fun updateProfile(userData: UserUpdateData) {
        lastUserData = userData
        val apiService = RetrofitClient.instance
        val call = apiService.updateUser(userData)

        call.enqueue(object : Callback<UpdateResponse> {
            override fun onResponse(call: Call<UpdateResponse>, response: Response<UpdateResponse>) {
                if (response.isSuccessful) {
                    // Retrofit's body() can be null even on success, and that null is posted as it
                    // is.
                    _updateResponse.value = response.body()
                } else {
                    _errorMessage.value = "Response not successful: ${response.message()}"
                }
            }

            override fun onFailure(call: Call<UpdateResponse>, t: Throwable) {
                // Network-level failures arrive as IOException, and every other throwable gets the
                // generic message.
                if (t is IOException) {

                    _errorMessage.value = "No internet connection. Will retry when connected."
                } else {

                    _errorMessage.value = "Error: ${t.message}"
                }
            }
        })
    }

    fun retryUpdate() {
        // Resends the same stored object, so lastUserData is set back to itself.
        lastUserData?.let {
            updateProfile(it)
        }
    }
}
