/*
 * Room table for timeline events that belong to a headache episode. Deleting an episode cascades
 * to its events, and indices on episodeId, occurredAt and type speed queries that filter on those
 * columns.
 */
package com.renraro.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "timeline_events",
    foreignKeys = [
        ForeignKey(
            entity = HeadacheEpisodeEntity::class,
            parentColumns = ["id"],
            childColumns = ["episodeId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("episodeId"), Index("occurredAt"), Index("type")]
)
/**
 * Unless a caller passes a value, sortOrder copies occurredAt, so events sort by time; new rows
 * also default to MANUAL, not AI-generated, and confirmed.
 */
data class TimelineEventEntity(
    @PrimaryKey val id: String,
    val episodeId: String,
    val occurredAt: Long,
    val type: String,
    val label: String,
    val severity: Float? = null,
    val note: String = "",
    val source: String = "MANUAL",
    val aiGenerated: Boolean = false,
    val confirmed: Boolean = true,
    val sortOrder: Long = occurredAt
)
