/*
 * A planned follow-up reminder, tied to an episode and rule key, carrying its due time, reminder
 * index, status and work id.
 */
package com.renraro.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scheduled_follow_ups")
data class ScheduledFollowUpEntity(
    @PrimaryKey val id: String,
    val episodeId: String,
    val sourceEventId: String? = null,
    val ruleKey: String,
    val dueAt: Long,
    val reminderIndex: Int,
    val status: String = "SCHEDULED",
    val workId: String
)
