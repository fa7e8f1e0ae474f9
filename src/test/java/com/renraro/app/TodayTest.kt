/*
 * Records one live headache episode from the today screen. It picks a pain level, starts the
 * episode, raises the pain, adds an intervention and two triggers, then ends it. After each step
 * it reads the episode and its timeline events from the database. Finally it checks that the
 * period log button appears only after the setting is switched on while the screen is open.
 */
package com.renraro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.renraro.app.data.FeatureSettingsStore
import com.renraro.app.data.TriggerFactors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    private fun episode() = runBlocking { db.episodeDao().allOnce().single() }
    private fun events() = runBlocking { db.timelineDao().allOnce() }

    @Test
    fun recordsALiveEpisodeFromStartToEnd() {
        setting { FeatureSettingsStore(app).setMenstrualEnabled(false) }
        // The setting starts off so the missing period button can be checked at the end.
        compose.tap("6")
        compose.tap("头痛开始")
        compose.waitForText("记录疼痛")
        assertEquals("ACTIVE", episode().stage)
        assertEquals(6f, events().single { it.type == "EPISODE_STARTED" }.severity)

        compose.tap("8")
        compose.tap("记录疼痛")
        // Recording 8 raises the stored maximum above the starting 6.
        waitFor("pain 8") { episode().maxSeverity == 8f }
        compose.tap("咖啡")
        compose.tap(TriggerFactors.defaults[0])
        compose.onNodeWithText("其他诱因").performTextInput("强光")
        compose.tap("添加")
        // There are five events in all: the start, the pain record, coffee and the two triggers.
        waitFor("four events") { events().size == 5 }
        assertEquals("咖啡", events().single { it.type == "INTERVENTION" }.label)
        assertEquals(setOf(TriggerFactors.defaults[0], "强光"), events().filter { it.type == "TRIGGER" }.map { it.label }.toSet())

        compose.tap("完全缓解")
        compose.waitForText("出现前驱")
        assertEquals("RESOLVED", episode().stage)
        assertNotNull(episode().endedAt)
        assertEquals(1, events().count { it.type == "EPISODE_ENDED" })

        // While the setting is off, no node shows the button text. Turning it on updates the
        // running screen without a restart.
        assertNull(compose.onAllNodesWithTextOrNull("生理期记录"))
        setting { FeatureSettingsStore(app).setMenstrualEnabled(true) }
        compose.waitForText("生理期记录")
        compose.tap("生理期记录")
        compose.waitForText("记录生理期")
    }
}
