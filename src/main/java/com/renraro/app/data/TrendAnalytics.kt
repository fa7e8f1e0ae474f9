/*
 * Turns headache episodes into chart points, one per day of a month or one per month of a year.
 * Each episode goes into a bucket by the local date of its start time in the given zone. Each
 * function groups first, then maps every day or month to a value, mostly through the shared
 * trendValue, so an empty bucket yields 0.
 */
package com.renraro.app.data

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

fun monthlyTrend(
    episodes: List<HeadacheEpisodeEntity>,
    month: YearMonth,
    metric: TrendMetric,
    zone: ZoneId = ZoneId.systemDefault()
): List<TrendPoint> {
    // Grouping by LocalDate means episodes from other months never match month.atDay and are left
    // out.
    val startOfDayByDate = episodes.groupBy {
        Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate()
    }
    // Produces lengthOfMonth points, for example 29 for February 2024.
    return (1..month.lengthOfMonth()).map { day ->
        val records = startOfDayByDate[month.atDay(day)].orEmpty()
        TrendPoint(day.toString(), records.trendValue(metric))
    }
}

fun yearlyTrend(
    episodes: List<HeadacheEpisodeEntity>,
    year: Int,
    metric: TrendMetric,
    zone: ZoneId = ZoneId.systemDefault()
): List<TrendPoint> {
    val byMonth = episodes.groupBy {
        Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate().monthValue
    }
    return (1..12).map { month ->
        val records = byMonth[month].orEmpty()
        // Headache days per month = number of distinct calendar days with an episode
        val value = if (metric == TrendMetric.HEADACHE_DAYS) {
            // For example, three episodes that start on 3, 3 and 5 March give 2.
            records.map { Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() }
                .distinct().size.toFloat()
        } else {
            records.trendValue(metric)
        }
        TrendPoint("${month}月", value)
    }
}

private fun List<HeadacheEpisodeEntity>.trendValue(metric: TrendMetric): Float = when (metric) {
    TrendMetric.EPISODES -> size.toFloat()
    // monthlyTrend applies this to a single day, so any episode that day counts as 1.
    TrendMetric.HEADACHE_DAYS -> if (isEmpty()) 0f else 1f
    // Open episodes with a null endedAt add nothing, and negative spans clamp to 0; for example,
    // 90 minutes adds 1.5 hours.
    TrendMetric.TOTAL_HOURS -> sumOf { record ->
        record.endedAt?.let { (it - record.startedAt).coerceAtLeast(0) / 3_600_000.0 } ?: 0.0
    }.toFloat()
    // Averages maxSeverity; takeIf returns 0 instead of averaging an empty list, which would give
    // NaN.
    TrendMetric.AVERAGE_SEVERITY -> map { it.maxSeverity }
        .takeIf { it.isNotEmpty() }
        ?.average()
        ?.toFloat()
        ?: 0f
}
