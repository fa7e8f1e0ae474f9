/*
 * Handles the buttons on a follow-up notification. It reads the follow-up id from the intent,
 * loads that follow-up on an IO coroutine, marks it ANSWERED and dismisses its notification, then
 * branches on the intent action. Resolved closes the episode, logs an end event and cancels the
 * episode's other follow-ups. Snooze restarts the rule's chain at index 0 after 30 minutes.
 * Still-hurts logs a note and schedules the next index. goAsync keeps the broadcast alive until
 * the database work ends.
 */
package com.renraro.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.renraro.app.data.RenraRoDatabase
import com.renraro.app.data.TimelineEventEntity
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles actions taken directly from a follow-up notification:
 * resolved, snooze, or still hurts.
 *
 * Each action marks the follow-up reminder as answered and, where appropriate,
 * updates the episode state, the timeline and the scheduled follow-ups.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the id returns before goAsync, so no pending result is left
        // unfinished.
        val followUpId = intent.getStringExtra(EXTRA_FOLLOW_UP_ID) ?: return

        // The pending result lets the coroutine outlive onReceive, and finish must run on every
        // path, which the finally block ensures.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = RenraRoDatabase.get(context)
                // An unknown id ends the coroutine without changing anything, and the finally
                // block still calls finish.
                val followUp = db.followUpDao().find(followUpId) ?: return@launch

                // Mark as answered
                db.followUpDao().updateStatus(followUpId, "ANSWERED")

                // Cancel the notification
                NotificationManagerCompat.from(context).cancel(followUpId.hashCode())

                // Any other action leaves the follow-up answered and dismissed with no further
                // change.
                when (intent.action) {
                    ACTION_RESOLVED -> {
                        // If the episode is gone, no timeline event is written and no follow-ups
                        // are cancelled, though the status is already ANSWERED.
                        val episode = db.episodeDao().find(followUp.episodeId) ?: return@launch
                        // One timestamp feeds endedAt, updatedAt and the event time, so all three
                        // match.
                        val now = System.currentTimeMillis()
                        db.episodeDao().update(
                            episode.copy(
                                stage = "RESOLVED",
                                endedAt = now,
                                currentSeverity = 0f,
                                updatedAt = now
                            )
                        )
                        db.timelineDao().insert(
                            TimelineEventEntity(
                                UUID.randomUUID().toString(),
                                followUp.episodeId,
                                now,
                                "EPISODE_ENDED",
                                "通过通知确认已缓解",
                                0f,
                                source = "NOTIFICATION"
                            )
                        )
                        // Cancel any remaining follow-ups for this episode
                        FollowUpScheduler(context, db).cancelForEpisode(followUp.episodeId)
                    }

                    ACTION_SNOOZE -> {
                        // Re-schedule in 30 minutes, starting again from the first reminder index
                        FollowUpScheduler(context, db).scheduleForRule(
                            episodeId = followUp.episodeId,
                            sourceEventId = followUp.sourceEventId,
                            ruleKey = followUp.ruleKey,
                            reminderIndex = 0,
                            delayMinutes = 30
                        )
                    }

                    // If the follow-up had reminderIndex 1, the chain continues at index 2. The
                    // delay is whatever scheduleForRule uses when none is given.
                    ACTION_STILL_HURTS -> {
                        db.timelineDao().insert(
                            TimelineEventEntity(
                                UUID.randomUUID().toString(),
                                followUp.episodeId,
                                System.currentTimeMillis(),
                                "NOTE",
                                "复评：仍在疼",
                                source = "NOTIFICATION"
                            )
                        )
                        // Schedule the next reminder in the chain
                        FollowUpScheduler(context, db).scheduleForRule(
                            episodeId = followUp.episodeId,
                            sourceEventId = followUp.sourceEventId,
                            ruleKey = followUp.ruleKey,
                            reminderIndex = followUp.reminderIndex + 1
                        )
                    }
                }
            } finally {
                // This runs even after an early return@launch or an exception.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_RESOLVED = "com.renraro.action.RESOLVED"
        const val ACTION_SNOOZE = "com.renraro.action.SNOOZE"
        const val ACTION_STILL_HURTS = "com.renraro.action.STILL_HURTS"
        const val EXTRA_FOLLOW_UP_ID = "follow_up_id"
    }
}
