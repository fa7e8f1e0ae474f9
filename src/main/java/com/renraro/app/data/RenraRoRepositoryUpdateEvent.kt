/*
 * Saves an edited timeline event and mirrors start or end times onto its episode.
 */
package com.renraro.app.data

internal suspend fun RenraRoRepository.applyEventUpdate(event: TimelineEventEntity) {
    val episode = db.episodeDao().find(event.episodeId)
    // Checks run before any write, so a rejected edit throws IllegalArgumentException and changes
    // nothing.
    if (episode != null && event.type == "EPISODE_STARTED") {
        episode.endedAt?.let { endedAt ->
            require(event.occurredAt <= endedAt) { "开始时间不能晚于结束时间" }
        }
    }
    if (episode != null && event.type == "EPISODE_ENDED") {
        require(event.occurredAt >= episode.startedAt) { "结束时间不能早于开始时间" }
    }
    db.timelineDao().update(event)
    // Other event types, or a missing episode, only update the event row.
    if (episode != null) {
        when (event.type) {
            "EPISODE_STARTED" -> db.episodeDao().update(episode.copy(startedAt = event.occurredAt, updatedAt = System.currentTimeMillis()))
            "EPISODE_ENDED" -> db.episodeDao().update(episode.copy(endedAt = event.occurredAt, updatedAt = System.currentTimeMillis()))
        }
    }
}
