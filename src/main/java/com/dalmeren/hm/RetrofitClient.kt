package com.dalmeren.hm

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /** The API server's address: the "hm.api.url" setting, which points at this machine. */
    private val baseUrl: String = System.getProperty("hm.api.url", "http://localhost:8080/")

    /** The hosts of uploaded files (task files and profile images; chat videos): the "hm.files.url" setting. */
    val filesUrl: String = System.getProperty("hm.files.url", "https://files.example/")
    val mediaUrl: String = System.getProperty("hm.files.url", "https://media.example/")

    @get:JvmName("instance")
    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .callbackExecutor { command -> Handler(Looper.getMainLooper()).post(command) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun getInstance(): ApiService = instance
}
