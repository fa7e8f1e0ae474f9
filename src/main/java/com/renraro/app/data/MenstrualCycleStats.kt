/*
 * Figures computed by calculateMenstrualStats; null fields mean no usable sample.
 */
package com.renraro.app.data

data class MenstrualCycleStats(
    val averageCycleDays: Int?,
    val averageDurationDays: Int?,
    val cycleSampleCount: Int,
    val estimatedNextStart: Long?,
)
