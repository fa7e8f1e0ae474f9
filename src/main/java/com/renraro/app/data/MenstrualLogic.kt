/*
 * Derives cycle statistics and day checks from period records counted in whole days.
 * calculateMenstrualStats averages start-to-start gaps and inclusive durations to predict the next
 * start, while the two predicates test a day against one period or a padded window.
 */
package com.renraro.app.data

import kotlin.math.min
import kotlin.math.roundToInt

fun calculateMenstrualStats(periods: List<MenstrualPeriodEntity>): MenstrualCycleStats {
    val sorted = periods.sortedBy { it.startedOn }
    // Gaps between consecutive period starts, keeping only plausible cycle lengths
    val cycles = sorted
        .zipWithNext { first, second -> (second.startedOn - first.startedOn).toInt() }
        .filter { it in 15..60 }
        .takeLast(6)
    // Rounded mean, e.g. gaps 28, 30 and 29 give 29; null when no gap passed the filter.
    val averageCycle = cycles.takeIf { it.isNotEmpty() }?.average()?.roundToInt()
    // Both ends count, so started 10 and ended 14 gives 5; open periods are skipped.
    val durations = periods
        .mapNotNull { item ->
            item.endedOn?.let { end -> (end - item.startedOn + 1).toInt() }
        }
        .filter { it in 1..14 }
    val averageDuration = durations.takeIf { it.isNotEmpty() }?.average()?.roundToInt()
    val latestStart = periods.maxOfOrNull { it.startedOn }
    // Next start is the latest start plus the average cycle, staying null without a valid gap.
    return MenstrualCycleStats(
        averageCycleDays = averageCycle,
        averageDurationDays = averageDuration,
        cycleSampleCount = cycles.size,
        estimatedNextStart = latestStart?.let { start ->
            averageCycle?.let { cycle -> start + cycle }
        },
    )
}

fun MenstrualPeriodEntity.containsDay(day: Long, today: Long): Boolean {
    // An open period is assumed to last at most 14 days and never past today
    val effectiveEnd = endedOn ?: min(startedOn + 13, today)
    return day in startedOn..effectiveEnd
}

fun isInMenstrualWindow(day: Long, periods: List<MenstrualPeriodEntity>, paddingDays: Long = 2): Boolean {
    return periods.any { item ->
        val start = item.startedOn - paddingDays
        // An open period spans only its start day before padding, so start 10 gives 8..12.
        val end = (item.endedOn ?: item.startedOn) + paddingDays
        day in start..end
    }
}
