/*
 * Adds the chosen drafted events to an existing episode given by episodeId, each as an unconfirmed
 * AI timeline row, and returns how many were inserted.
 */
package com.renraro.app.data

import java.util.UUID
import org.json.JSONArray

internal suspend fun importTimelineDraftEvents(
    events: JSONArray,
    selectedIndexes: Set<Int>,
    repository: RenraRoRepository,
    episodeId: String,
    fallback: Long,
): Int {
    var imported = 0
    for (index in 0 until events.length()) {
        // A selected index at or past events.length() is never visited, so it adds nothing to the
        // count.
        if (index !in selectedIndexes) continue
        val event = events.getJSONObject(index)
        // The row's note comes from the draft's sourceText field, not from a note field.
        repository.db.timelineDao().insert(
            TimelineEventEntity(
                id = UUID.randomUUID().toString(),
                episodeId = episodeId,
                occurredAt =
                    event.optString("occurredAt")
                        .takeIf {
                            // Both an empty string (missing key) and "null" (JSON null) fall back
                            // to the caller's fallback time.
                            it.isNotBlank() && it != "null"
                        }
                        ?.let { parseIsoTime(it) }
                        ?: fallback,
                type = event.optString("type", "NOTE"),
                label =
                    event.optString("label", "补录记录"),
                severity =
                    if (
                        event.has("severity") &&
                        !event.isNull("severity")
                    ) {
                        event.optDouble("severity").toFloat()
                    } else {
                        null
                    },
                note = event.optString("sourceText"),
                source = "AI",
                aiGenerated = true,
                confirmed = false,
            ),
        )
        imported++
    }
    return imported
}
