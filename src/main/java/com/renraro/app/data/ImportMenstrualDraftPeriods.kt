/*
 * Inserts the chosen drafted menstrual periods as rows dated by epoch day, checking each end date
 * against its start before the insert, and returns how many were stored.
 */
package com.renraro.app.data

import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray

internal suspend fun importMenstrualDraftPeriods(
    periods: JSONArray,
    selectedIndexes: Set<Int>,
    repository: RenraRoRepository,
): Int {
    var imported = 0
    for (index in 0 until periods.length()) {
        // Unlike the episode import, selectedIndexes cannot be null, so an empty set imports
        // nothing.
        if (index !in selectedIndexes) continue
        val period = periods.getJSONObject(index)
        val start =
            LocalDate.parse(period.getString("startedOn")).toEpochDay()

        val end = period.optString("endedOn")
            .takeIf { it.isNotBlank() && it != "null" }
            ?.let { LocalDate.parse(it).toEpochDay() }
        // The error names the record by its 1-based number, so index 0 is reported as record 1;
        // periods handled earlier in the loop stay inserted.
        require(end == null || end >= start) {
            "第${index + 1}条记录的结束日期早于开始日期"
        }
        // Symptoms are joined into one string, so ["a","b"] becomes "a、b" and a missing array
        // becomes "". Pain severity, when present, is clamped to 0–10.
        repository.db.menstrualPeriodDao().insert(
            MenstrualPeriodEntity(
                id = UUID.randomUUID().toString(),
                startedOn = start,
                endedOn = end,
                flow = period.optString("flow", "UNKNOWN"),
                painSeverity =
                    period.optNullableDouble("painSeverity")
                        ?.toFloat()
                        ?.coerceIn(0f, 10f),
                symptoms =
                    period.optJSONArray("symptoms")
                        ?.let { array ->
                            (0 until array.length()).joinToString(
                                "、",
                            ) { array.optString(it) }
                        } ?: "",
                note = period.optString("note"),
                source = "AI",
                aiGenerated = true,
            ),
        )
        imported++
    }
    return imported
}
