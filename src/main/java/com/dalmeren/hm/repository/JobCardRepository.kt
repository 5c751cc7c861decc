/*
 * Fetches a user's job cards from the remote API, saves every project nested in them to the local
 * database, and exposes the stored projects as LiveData. A failed request becomes a failed Result
 * and leaves the database untouched.
 */
package com.dalmeren.hm.repository

import android.app.Application
import androidx.lifecycle.LiveData
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.activity.SQLite.model.AllProjectXDao
import com.dalmeren.hm.model.AllProjectX
import com.dalmeren.hm.model.JobCardDataItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.awaitResponse

class JobCardRepository(application: Application, private val allProjectXDao: AllProjectXDao) {

    suspend fun fetchAndSaveJobCards(userId: Int): Result<List<JobCardDataItem>> {
        return try {
            // The request always uses projectId 1 and miniProjectId 0, and awaitResponse suspends
            // until the call completes.
            val response = RetrofitClient.instance.getAllJobDetails(userId, projectId = 1, miniProjectId = 0).awaitResponse()
            if (response.isSuccessful) {
                // A missing body becomes an empty list, so nothing is inserted and success carries
                // no cards.
                val jobCards = response.body() ?: emptyList()
                // Two cards with 2 and 3 projects give one list of 5.
                val projects = jobCards.flatMap { it.listAllProject }
                insertAllProjects(projects)
                Result.success(jobCards)
            } else {
                Result.failure(HttpException(response))
            }
        } catch (e: CancellationException) {
            // Cancellation still reaches the caller, so its scope stops as asked.
            throw e
        } catch (e: Exception) {
            // Other exceptions become a failed Result instead of reaching the caller.
            Result.failure(e)
        }
    }
    private suspend fun insertAllProjects(projects: List<AllProjectX>) {
        // The DAO insert runs on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            allProjectXDao.insertAll(projects)
        }
    }

    fun getAllProjects(): LiveData<List<AllProjectX>> {
        return allProjectXDao.getAllProjects()
    }
}
