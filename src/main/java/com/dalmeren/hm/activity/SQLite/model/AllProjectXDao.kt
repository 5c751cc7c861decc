/*
 * Room access to the projects table: bulk upsert, an observable read of every row, and a full
 * clear.
 */
package com.dalmeren.hm.activity.SQLite.model

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dalmeren.hm.model.AllProjectX

@Dao
interface AllProjectXDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(projects: List<AllProjectX>)

    /**
     * Room's LiveData emits again whenever the projects table changes, so observers see inserts
     * and deletes.
     */
    @Query("SELECT * FROM projects")
    fun getAllProjects(): LiveData<List<AllProjectX>>
    @Query("DELETE FROM projects")
    suspend fun deleteAll()
}
