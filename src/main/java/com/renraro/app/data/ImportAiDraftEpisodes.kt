/*
 * Turns a JSON array of drafted headache episodes into database rows. For each chosen entry it
 * inserts one episode row, then one timeline row per drafted event, or a single placeholder note
 * if the draft has no events. Every event row carries the new episode's id, and all event rows are
 * marked AI-generated and unconfirmed, with source IMPORT.
 */
package com.renraro.app.data

import java.util.UUID
import org.json.JSONArray

/**
 * Imports each selected episode under a new random id, so importing the same draft twice creates
 * duplicates. A null `selectedIndexes` imports every entry. The returned count is of episodes, not
 * timeline events.
 */
internal suspend fun importAiDraftEpisodes(
    episodes: JSONArray,
    selectedIndexes: Set<Int>?,
    repository: RenraRoRepository,
): Int {
    var imported = 0
    for (index in 0 until episodes.length()) {
        // Indexes are positions in the array, so index 2 means the third entry; a selected index
        // past the end is never reached.
        if (selectedIndexes != null && index !in selectedIndexes) continue
        val source = episodes.getJSONObject(index)
        val episodeId = UUID.randomUUID().toString()
        // getString throws when startedAt is missing, which stops the import after earlier
        // episodes were already inserted.
        val started =
            parseIsoTime(source.getString("startedAt"))

        // org.json returns "" for a missing key and "null" for a JSON null, so both leave the
        // episode without an end time.
        val ended = source.optString("endedAt")
            .takeIf { it.isNotBlank() && it != "null" }
            ?.let { parseIsoTime(it) }
        // Defaults to 0.5 and is clamped, so 12.0 becomes 10f and -1.0 becomes 0f.
        val maxSeverity =
            source.optDouble("maxSeverity", 0.5)
                .toFloat().coerceIn(0f, 10f)
        // Without an explicit value, an ongoing episode starts at its max severity and an ended
        // one at 0.
        val currentSeverity =
            source.optDouble(
                "currentSeverity",
                if (ended == null) maxSeverity.toDouble() else 0.0,
            ).toFloat().coerceIn(0f, 10f)
        // Stage follows the same rule when absent: ACTIVE without an end time, RESOLVED with one.
        repository.db.episodeDao().insert(
            HeadacheEpisodeEntity(
                id = episodeId,
                startedAt = started,
                endedAt = ended,
                stage =
                    source.optString(
                        "stage",
                        if (ended == null) "ACTIVE" else "RESOLVED",
                    ),
                currentSeverity = currentSeverity,
                maxSeverity = maxSeverity,
                note = source.optString("note"),
                updatedAt = System.currentTimeMillis(),
            ),
        )
        val events =
            source.optJSONArray("events") ?: JSONArray()
        for (eventIndex in 0 until events.length()) {
            // An event with no usable occurredAt is placed at the episode's start time; severity
            // stays null when the key is absent or holds JSON null.
            val event = events.getJSONObject(eventIndex)
            repository.db.timelineDao().insert(
                TimelineEventEntity(
                    id = UUID.randomUUID().toString(),
                    episodeId = episodeId,
                    occurredAt =
                        event.optString("occurredAt")
                            .takeIf { it.isNotBlank() && it != "null" }
                            ?.let { parseIsoTime(it) } ?: started,
                    type =
                        event.optString("type", "NOTE"),
                    label =
                        event.optString("label", "导入记录"),
                    severity =
                        if (
                            event.has("severity") &&
                            !event.isNull("severity")
                        ) {
                            event.optDouble("severity")
                                .toFloat()
                        } else {
                            null
                        },
                    note = event.optString("note"),
                    source = "IMPORT",
                    aiGenerated = true,
                    confirmed = false,
                ),
            )
        }
        // The placeholder gives every imported episode at least one timeline entry, and it reuses
        // the episode's note.
        if (events.length() == 0) {
            repository.db.timelineDao().insert(
                TimelineEventEntity(
                    id = UUID.randomUUID().toString(),
                    episodeId = episodeId,
                    occurredAt = started,
                    type = "NOTE",
                    label = "从历史日记导入",
                    note = source.optString("note"),
                    source = "IMPORT",
                    aiGenerated = true,
                    confirmed = false,
                ),
            )
        }
        imported++
    }
    return imported
}
