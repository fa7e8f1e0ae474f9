/*
 * Defines the Room table for recorded menstrual periods. Each row is keyed by a string id and
 * indexed on its start time.
 */
package com.renraro.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * An endedOn of null marks a period with no recorded end. Flow, source and symptoms are kept as
 * plain strings.
 */
@Entity(tableName = "menstrual_periods", indices = [Index("startedOn")])
data class MenstrualPeriodEntity(
    @PrimaryKey val id: String,
    val startedOn: Long,
    val endedOn: Long? = null,
    val flow: String = "UNKNOWN",
    val painSeverity: Float? = null,
    val symptoms: String = "",
    val note: String = "",
    val source: String = "MANUAL",
    val aiGenerated: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis()
)
