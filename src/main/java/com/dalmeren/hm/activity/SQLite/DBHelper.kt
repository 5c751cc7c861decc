/*
 * Stores admin assignments in table task_details. Each row holds the task id, the project id and
 * the user ids joined by commas. The version number given to SQLiteOpenHelper controls when
 * onUpgrade runs.
 */
package com.dalmeren.hm.activity.SQLite

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Local record of admin assignments: one row per assignment, the user ids joined by ",".
 */
class DBHelper(context: Context) : SQLiteOpenHelper(context, "hm_tasks.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE task_details (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id TEXT, project_id TEXT, user_ids TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade drops the table and creates it empty, so all stored rows are lost.
        db.execSQL("DROP TABLE IF EXISTS task_details")
        onCreate(db)
    }

    /**
     * Example: [3, 7, 12] is stored as "3,7,12", and an empty list as "". The result is the new
     * row id, or -1 if the insert fails.
     */
    fun insertTaskDetails(taskId: String, projectId: String, userIds: List<Int>): Long {
        val values = ContentValues().apply {
            put("task_id", taskId)
            put("project_id", projectId)
            put("user_ids", userIds.joinToString(","))
        }
        return writableDatabase.insert("task_details", null, values)
    }
}
