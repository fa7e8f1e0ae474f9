package com.renraro.app.ui

import com.renraro.app.data.RenraRoRepository.Companion.formatSeverity
import com.renraro.app.data.TimelineEventEntity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

/**
 * Re-read on every access, so a time zone change while running applies to the next format call.
 */
private val zone get() = ZoneId.systemDefault()
private val timeFormatter = DateTimeFormatter.ofPattern("MM月dd日 HH:mm")
private val dateFormatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日")

fun formatDateTime(value: Long): String =
    Instant.ofEpochMilli(value).atZone(zone).format(timeFormatter)

fun formatDate(value: Long): String =
    Instant.ofEpochMilli(value).atZone(zone).format(dateFormatter)

fun formatDuration(start: Long, end: Long = System.currentTimeMillis()): String {
    // Negative spans clamp to zero; partial minutes truncate, so 119 seconds shows 1 minute.
    val minutes = TimeUnit.MILLISECONDS.toMinutes((end - start).coerceAtLeast(0))
    // Example: 135 minutes gives hours 2, rest 15, shown with the hour unit.
    val hours = minutes / 60
    val rest = minutes % 60
    return if (hours > 0) "${hours}小时${rest}分" else "${rest}分钟"
}

/** An event as the timelines list it: time, label and, when it has one, severity. */
fun eventLine(event: TimelineEventEntity): String =
    "${formatDateTime(event.occurredAt)}  ${event.label}" + (event.severity?.let { " · ${formatSeverity(it)} 分" } ?: "")

/**
 * Stages are stored by EpisodeStage name; any other value is shown as it is.
 */
fun stageLabel(stage: String): String = when (stage) {
    "PRODROME" -> "前驱期"
    "ACTIVE" -> "头痛中"
    "RECOVERING" -> "缓解中"
    "RESIDUAL" -> "仍有残余"
    "RESOLVED" -> "已缓解"
    "NEEDS_REVIEW" -> "待确认"
    else -> stage
}
