/*
 * Exercises the settings tab against the real database. It exports a backup into a stream
 * registered with Robolectric and restores it, edits, adds and deletes reminder rules, and
 * switches the period log on and off. Document pickers are answered through the shadow activity
 * with URIs whose content the test registers. Checks read the DAOs directly and poll with waitFor
 * where the write happens on the app's own coroutines.
 */
package com.renraro.app

import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.renraro.app.data.FeatureSettingsStore
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    private fun episodes() = runBlocking { db.episodeDao().allOnce() }
    private fun rule(key: String) = runBlocking { db.reminderRuleDao().find(key) }

    /** Switches: the menstrual log's first, then the rules in key order (coffee first). */
    private fun toggle(index: Int) = compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    @Test
    fun exportsAndRestoresABackup() {
        // The first episode is started at 5 and ended; the second is started at 7 and left open.
        // That gives three timeline events: one start for each episode plus one end.
        val first = runBlocking { app.repository.startEpisode(5f, false).also { app.repository.endEpisode(it, false) } }
        runBlocking { app.repository.startEpisode(7f, false) }
        compose.tap("我的")
        val output = ByteArrayOutputStream()
        val backupUri = Uri.parse("content://test/body-diary-backup.json")
        // Whatever the app writes to this address lands in the buffer read below.
        shadowOf(compose.activity.contentResolver).registerOutputStream(backupUri, output)
        compose.tap("导出备份")
        compose.pick(backupUri)
        compose.waitForText("备份已导出")
        val backup = output.toString("UTF-8")
        assertEquals(2, JSONObject(backup).getJSONArray("episodes").length())
        assertEquals(3, JSONObject(backup).getJSONArray("events").length())

        // Removing one episode before the restore shows that the restore brings it back.
        runBlocking { app.repository.deleteEpisode(first) }
        compose.tap("导入备份")
        compose.pick(compose.document("restore.json", backup))
        compose.waitForText("已恢复")
        assertEquals(2, episodes().size)
        assertEquals(3, runBlocking { db.timelineDao().allOnce() }.size)

        compose.tap("导入备份")
        // A JSON object without the backup's arrays is rejected with an error and leaves the two
        // episodes untouched.
        compose.pick(compose.document("other.json", """{"note": "不是备份"}"""))
        compose.waitForText("恢复失败：不是Body Diary备份文件")
        assertEquals(2, episodes().size)
    }

    @Test
    fun reminderRulesAreKeptAndUsed() {
        compose.tap("我的")
        compose.waitForText("发作状态")
        // Index 1 is the coffee rule, since the period switch comes first.
        toggle(1)
        waitFor("咖啡 off") { rule("coffee")?.enabled == false }
        // The first first-delay field belongs to the coffee rule, which is first in key order.
        compose.onAllNodesWithText("首次（分钟）")[0].performScrollTo().performTextClearance()
        compose.onAllNodesWithText("首次（分钟）")[0].performTextInput("45")
        waitFor("咖啡 45") { rule("coffee")?.firstDelayMinutes == 45 }
        // Leaving the tab and coming back shows that the value was read back from storage rather
        // than kept only in the field.
        compose.tap("今日")
        compose.tap("我的")
        compose.waitForText("45")
        assertFalse(rule("coffee")!!.enabled)

        compose.onNodeWithText("名称").performScrollTo().performTextInput("冷敷")
        // The last first-delay field is the empty form for a new rule.
        compose.onAllNodesWithText("首次（分钟）").let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("30")
        compose.onNodeWithText("再次（可空）").performTextInput("60")
        compose.tap("添加自定义提醒")
        compose.waitForText("冷敷")
        compose.tap("今日")
        compose.tap("头痛开始")
        compose.waitForText("冷敷")
        compose.tap("咖啡")
        compose.tap("冷敷")
        val episode = episodes().single().id
        // Coffee was switched off above, so tapping it schedules nothing. That leaves exactly two
        // follow-ups: one key prefixed episode and one prefixed custom.
        waitFor("冷敷 follow-up") { runBlocking { db.followUpDao().scheduledForEpisode(episode) }.any { it.ruleKey.startsWith("custom_") } }
        assertEquals(listOf("custom", "episode"), runBlocking { db.followUpDao().scheduledForEpisode(episode) }.map { it.ruleKey.substringBefore('_') }.sorted())

        compose.tap("我的")
        // The first 删除 button on the tab is expected to belong to the custom rule.
        compose.tap("删除")
        waitFor("冷敷 deleted") { runBlocking { db.reminderRuleDao().allOnce() }.none { it.label == "冷敷" } }
        compose.tap("今日")
        compose.waitForText("咖啡")
        // The deleted rule's button is gone from the today screen.
        assertEquals(0, compose.onAllNodesWithText("冷敷").fetchSemanticsNodes().size)
    }

    @Test
    fun menstrualSwitchShowsTheTodayButton() {
        compose.tap("我的")
        compose.waitForText("生理期记录")
        // Turns the period log on. Recreating the activity then checks that the stored value
        // drives the button, not just the screen state.
        toggle(0)
        waitFor("switch saved") { runBlocking { FeatureSettingsStore(app).menstrualEnabled.first() } }
        compose.activityRule.scenario.recreate()
        compose.tap("今日")
        compose.waitForText("生理期记录")
        compose.tap("我的")
        // Switching the log off hides the button again once the today tab is shown.
        toggle(0)
        compose.tap("今日")
        compose.waitForText("头痛开始")
        waitFor("button hidden") { compose.onAllNodesWithText("生理期记录").fetchSemanticsNodes().isEmpty() }
    }
}
