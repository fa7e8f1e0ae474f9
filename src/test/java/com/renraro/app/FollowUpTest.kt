package com.renraro.app

import android.app.NotificationManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.renraro.app.data.ScheduledFollowUpEntity
import com.renraro.app.reminder.FollowUpScheduler
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FollowUpTest {
    @get:Rule
    val appRule = AppRule()

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun followUps(episodeId: String) = runBlocking { db.followUpDao().scheduledForEpisode(episodeId) }
    private fun scheduled(episodeId: String) = followUps(episodeId).filter { it.status == "SCHEDULED" }
    private fun minutesAhead(item: ScheduledFollowUpEntity) =
        Math.round((item.dueAt - System.currentTimeMillis()) / TimeUnit.MINUTES.toMillis(1).toDouble())

    /** Runs the follow-up's work and presses the notification action [title]. */
    private fun answer(item: ScheduledFollowUpEntity, title: String) {
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(UUID.fromString(item.workId))
        waitFor("notification") { notifications.getNotification(item.id.hashCode()) != null }
        val notification = notifications.getNotification(item.id.hashCode())
        assertEquals(listOf("已缓解", "稍后提醒", "仍在疼"), notification.actions.map { it.title.toString() })
        notification.actions.single { it.title == title }.actionIntent.send()
        waitFor("answer") { runBlocking { db.followUpDao().find(item.id) }!!.status == "ANSWERED" }
    }

    @Test
    fun notificationActionsChainSnoozeAndResolve() {
        val episodeId = runBlocking { app.repository.startEpisode(6f, false) }
        val first = scheduled(episodeId).single()
        assertEquals("episode" to 0, first.ruleKey to first.reminderIndex)
        assertEquals(120, minutesAhead(first))

        answer(first, "仍在疼")
        waitFor("next in chain") { scheduled(episodeId).size == 1 }
        val second = scheduled(episodeId).single()
        assertEquals(1 to 240L, second.reminderIndex to minutesAhead(second))
        assertTrue(runBlocking { db.timelineDao().allOnce() }.any { it.type == "NOTE" && it.label == "复评：仍在疼" })

        answer(second, "稍后提醒")
        waitFor("snoozed") { scheduled(episodeId).size == 1 }
        val snoozed = scheduled(episodeId).single()
        assertEquals(0 to 30L, snoozed.reminderIndex to minutesAhead(snoozed))

        runBlocking { app.repository.addIntervention(episodeId, "coffee", "咖啡") }
        answer(snoozed, "已缓解")
        waitFor("resolved") { runBlocking { db.episodeDao().find(episodeId) }!!.stage == "RESOLVED" }
        assertNotNull(runBlocking { db.episodeDao().find(episodeId) }!!.endedAt)
        assertTrue(runBlocking { db.timelineDao().allOnce() }.any { it.type == "EPISODE_ENDED" && it.source == "NOTIFICATION" })
        // The coffee follow-up is cancelled with the rest.
        assertEquals(emptyList<ScheduledFollowUpEntity>(), scheduled(episodeId))
    }

    @Test
    fun chainRules() = runBlocking {
        val episodeId = app.repository.startEpisode(3f, true)
        val scheduler = FollowUpScheduler(app, db)
        // Disabled rule (sleep), end of chain (meal has no second delay; nothing past index 1).
        app.repository.addIntervention(episodeId, "sleep", "睡眠")
        scheduler.scheduleForRule(episodeId, null, "meal", 1)
        scheduler.scheduleForRule(episodeId, null, "episode", 2)
        scheduler.scheduleForRule(episodeId, null, "missing", 0)
        assertEquals(listOf("episode"), scheduled(episodeId).map { it.ruleKey })
        // An override delay takes the place of the rule's.
        app.repository.addIntervention(episodeId, "coffee", "咖啡", 15)
        assertEquals(15L, minutesAhead(scheduled(episodeId).single { it.ruleKey == "coffee" }))
    }

    @Test
    fun endingOrDeletingCancelsFollowUps() = runBlocking {
        val ended = app.repository.startEpisode(5f, false)
        val deleted = app.repository.startEpisode(5f, false)
        app.repository.endEpisode(ended, residual = true)
        app.repository.deleteEpisode(deleted)
        assertEquals(emptyList<ScheduledFollowUpEntity>(), scheduled(ended) + scheduled(deleted))
        assertEquals("CANCELLED", followUps(deleted).single().status)
    }
}
