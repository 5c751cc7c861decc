/*
 * Loads a user's job cards through one asynchronous Retrofit call and exposes them as LiveData,
 * along with a flattened list of every project inside those cards, a loading flag and an error
 * message. fetchJobCards raises loading and clears the error before it enqueues the call. Its
 * callback then lowers loading and either publishes both lists or sets the error.
 * getJobCardByProjectName reads the flattened list synchronously, so it only finds projects once a
 * successful fetch has completed.
 */
package com.dalmeren.hm.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.model.AllProjectX
import com.dalmeren.hm.model.JobCardDataItem

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JobCardListViewModel : ViewModel() {

    private val _jobCards = MutableLiveData<List<JobCardDataItem>>()
    val jobCards: LiveData<List<JobCardDataItem>> get() = _jobCards

    private val _jobCard = MutableLiveData<List<AllProjectX>>()
    val jobCard: LiveData<List<AllProjectX>> get() = _jobCard

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> get() = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> get() = _error

    /**
     * Seeds every stream so observers and getJobCardByProjectName see empty lists, false and null
     * before the first fetch, rather than an unset value.
     */
    init {
        _jobCards.value = emptyList()
        _jobCard.value = emptyList()
        _loading.value = false
        _error.value = null
    }

    fun fetchJobCards(userId: Int) {
        _loading.value = true
        _error.value = null

        val call: Call<List<JobCardDataItem>> = RetrofitClient.instance.getAllJobDetails(userId, 1, 0)

        call.enqueue(object : Callback<List<JobCardDataItem>> {
            override fun onResponse(
                call: Call<List<JobCardDataItem>>,
                response: Response<List<JobCardDataItem>>
            ) {
                _loading.value = false
                if (response.isSuccessful) {
                    // A successful response with no body becomes an empty list, which also
                    // replaces cards from an earlier fetch.
                    val items = response.body() ?: emptyList()
                    _jobCards.value = items
                    // Projects are concatenated in card order; for example, cards holding 2 and 3
                    // projects give a list of 5.
                    val allProjects = items.flatMap { it.listAllProject } // Extract all projects
                    _jobCard.value = allProjects
                } else {
                    // On an HTTP error status both lists keep their previous contents.
                    _error.value = "Failed to load data"
                }
            }

            override fun onFailure(call: Call<List<JobCardDataItem>>, t: Throwable) {
                _loading.value = false
                _error.value = t.message ?: "Failed to load data"
            }
        })
    }

    /**
     * The match is on exact, case-sensitive name equality, and the first such project wins.
     * Because init sets the list to empty, this returns null when nothing matches, not because the
     * list is unset.
     */
    fun getJobCardByProjectName(projectName: String): AllProjectX? {
        return _jobCard.value?.find { it.projectName == projectName }
    }
}
