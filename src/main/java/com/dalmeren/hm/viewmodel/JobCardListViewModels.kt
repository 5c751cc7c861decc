/*
 * Exposes job-card list, loading and error state as read-only LiveData backed by private mutable
 * holders. It takes its JobCardRepository through the constructor, so whatever creates it must
 * supply one.
 */
package com.dalmeren.hm.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dalmeren.hm.repository.JobCardRepository
import com.dalmeren.hm.model.JobCardDataItem

class JobCardListViewModels(
    private val repository: JobCardRepository
) : ViewModel() {

    private val _jobCards = MutableLiveData<List<JobCardDataItem>>()
    val jobCards: LiveData<List<JobCardDataItem>> get() = _jobCards


    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> get() = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> get() = _error

    /**
     * Seeding lets observers receive an empty list, false and null at once instead of waiting for
     * a first value.
     */
    init {
        // Initialize with empty values
        _jobCards.value = emptyList()
        _loading.value = false
        _error.value = null
    }
}
