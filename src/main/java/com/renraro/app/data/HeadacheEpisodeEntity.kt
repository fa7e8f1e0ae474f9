/*
 * Room row for one headache episode in table headache_episodes, keyed by a string id; updatedAt
 * defaults to the epoch milliseconds at construction.
 */
package com.renraro.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "headache_episodes")
data class HeadacheEpisodeEntity(
    @PrimaryKey val id: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val stage: String = "PRODROME",
    val currentSeverity: Float = 1f,
    val maxSeverity: Float = 1f,
    val note: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
)
