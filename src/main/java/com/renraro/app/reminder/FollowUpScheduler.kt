/*
 * Schedules and runs delayed reminders that ask how a headache is going. The scheduler works out
 * the delay from the rule and the reminder index. It records a row holding a fresh ID and the
 * WorkManager request ID, then enqueues a one-time request that carries only the row ID. When the
 * request runs, the worker reloads the row and posts a notification with three broadcast actions,
 * but only while the row's status is SCHEDULED. Cancelling collects an episode's scheduled rows,
 * lets the DAO cancel them, then cancels each stored work request.
 */
package com.renraro.app.reminder

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.renraro.app.R
import com.renraro.app.RenraRoApplication
import com.renraro.app.data.RenraRoDatabase
import com.renraro.app.data.ScheduledFollowUpEntity
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Schedules the follow-up chain of a reminder rule: index 0 after the rule's first delay, index 1
 * after its second, none past that. Each follow-up is a row plus one WorkManager request.
 */
class FollowUpScheduler(private val context: Context, private val db: RenraRoDatabase) {
    suspend fun scheduleForRule(
        episodeId: String,
        sourceEventId: String?,
        ruleKey: String,
        reminderIndex: Int,
        delayMinutes: Int? = null
    ) {
        // A missing or disabled rule, or an index past the end of its chain, schedules nothing.
        val rule = db.reminderRuleDao().find(ruleKey)?.takeIf { it.enabled } ?: return
        // The delayMinutes override applies only after this lookup succeeds, so it cannot revive a
        // disabled rule or an index past the chain. For example, index 1 on a rule whose second
        // delay is null returns here whatever delay was passed.
        val ruleDelay = when (reminderIndex) {
            0 -> rule.firstDelayMinutes
            1 -> rule.secondDelayMinutes
            else -> null
        } ?: return
        // Worked example: a first delay of 30 with no override waits 30 minutes and sets dueAt to
        // now plus 1,800,000 ms.
        val delay = delayMinutes ?: ruleDelay
        val id = UUID.randomUUID().toString()
        val request = OneTimeWorkRequestBuilder<FollowUpWorker>()
            .setInitialDelay(delay.toLong(), TimeUnit.MINUTES)
            .setInputData(workDataOf(FollowUpWorker.KEY_FOLLOW_UP_ID to id))
            .build()
        // The row is written before the request is enqueued because the worker posts nothing
        // unless a row with this ID exists when it runs. Status is left to the entity's default.
        db.followUpDao().insert(
            ScheduledFollowUpEntity(
                id = id,
                episodeId = episodeId,
                sourceEventId = sourceEventId,
                ruleKey = ruleKey,
                dueAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(delay.toLong()),
                reminderIndex = reminderIndex,
                workId = request.id.toString()
            )
        )
        WorkManager.getInstance(context).enqueue(request)
    }

    suspend fun cancelForEpisode(episodeId: String) {
        // The SCHEDULED rows are read before the DAO call, so their work IDs are in hand whatever
        // that call does to the rows.
        val pending = db.followUpDao().scheduledForEpisode(episodeId).filter { it.status == "SCHEDULED" }
        db.followUpDao().cancelForEpisode(episodeId)
        pending.forEach { WorkManager.getInstance(context).cancelWorkById(UUID.fromString(it.workId)) }
    }
}

/**
 * Posts the follow-up's notification when it is due, unless it was answered or cancelled first.
 */
class FollowUpWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val db = RenraRoDatabase.get(applicationContext)
        val followUp = db.followUpDao().find(inputData.getString(KEY_FOLLOW_UP_ID).orEmpty())
        // A null row or any other status ends here with success, so WorkManager does not rerun the
        // job. Past this check followUp is non-null.
        if (followUp?.status != "SCHEDULED") return Result.success()
        val label = db.reminderRuleDao().find(followUp.ruleKey)?.label ?: followUp.ruleKey
        val builder = NotificationCompat.Builder(applicationContext, RenraRoApplication.CHANNEL_FOLLOW_UP)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("复评提醒 · $label")
            .setContentText("现在头痛怎么样了？")
            .setAutoCancel(true)
        listOf(
            NotificationActionReceiver.ACTION_RESOLVED to "已缓解",
            NotificationActionReceiver.ACTION_SNOOZE to "稍后提醒",
            NotificationActionReceiver.ACTION_STILL_HURTS to "仍在疼"
        ).forEach { (action, title) ->
            val intent = Intent(applicationContext, NotificationActionReceiver::class.java)
                .setAction(action)
                .putExtra(NotificationActionReceiver.EXTRA_FOLLOW_UP_ID, followUp.id)
            // The request code hashes the row ID with the action, so each follow-up and button
            // gets its own code. FLAG_UPDATE_CURRENT refreshes the extras of an existing match,
            // and FLAG_IMMUTABLE gives the explicit mutability that newer Android versions
            // require.
            val pending = PendingIntent.getBroadcast(
                applicationContext,
                (followUp.id + action).hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(0, title, pending)
        }
        // Without the permission the system would drop the notification anyway.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // The notification ID is the row ID's hash, so posting again for the same follow-up
            // replaces its earlier notification.
            NotificationManagerCompat.from(applicationContext).notify(followUp.id.hashCode(), builder.build())
        }
        return Result.success()
    }

    companion object {
        /**
         * Shared by the scheduler's input data and the worker's lookup, so both sides use this
         * exact key.
         */
        const val KEY_FOLLOW_UP_ID = "follow_up_id"
    }
}
