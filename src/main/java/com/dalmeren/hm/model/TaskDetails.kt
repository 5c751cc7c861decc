/*
 * A mutable ArrayList of TaskDetailsItem under its own type name.
 */
package com.dalmeren.hm.model

class TaskDetails : ArrayList<TaskDetailsItem>()
