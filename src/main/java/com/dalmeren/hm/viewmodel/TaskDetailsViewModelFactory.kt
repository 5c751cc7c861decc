package com.dalmeren.hm.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Creates TaskDetailsViewModel with the context it uses for its failure toasts.
 */
class TaskDetailsViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TaskDetailsViewModel(context) as T
    }
}
