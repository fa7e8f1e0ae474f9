/*
 * One reminder rule keyed by a string, with a first delay, an optional second delay and custom and
 * enabled flags.
 */
package com.renraro.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reminder_rules")
data class ReminderRuleEntity(
    @PrimaryKey val key: String,
    val label: String,
    val firstDelayMinutes: Int,
    val secondDelayMinutes: Int? = null,
    val enabled: Boolean = true,
    val isCustom: Boolean = false
)
