/*
 * Drives the period log end to end through MainActivity's Compose UI and checks the rows the
 * menstrual DAO holds after each step. Helpers open the editor, set dates through the platform
 * DatePickerDialog that Robolectric exposes, and scroll a list to a record before tapping it. One
 * test adds, rejects, edits and deletes records by hand. The other sends a text description to the
 * local proxy stub and imports the drafts that are checked.
 */
package com.renraro.app

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import com.renraro.app.data.FeatureSettingsStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenstrualTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Starts the proxy stub process for every test, but only the AI import test connects the app
     * to it.
     */
    private val proxy = ProxyStub()

    /**
     * AppRule is outermost, so the test WorkManager exists before the activity launches and the
     * database is closed only after the activity is done. The proxy is also up before the screen
     * starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(proxy).around(compose)

    /**
     * Reads straight from the database, bypassing the UI, and blocks until the query returns.
     */
    private fun periods() = runBlocking { db.menstrualPeriodDao().allOnce() }

    private fun date(button: String, day: LocalDate) {
        // Date buttons show their label followed by a line break, so matching the label plus
        // newline picks the button rather than other text that starts with the same word.
        compose.onAllNodesWithText("$button\n", substring = true)[0].performClick()
        compose.waitForIdle()
        // The click opens the dialog on the main looper, and waitForIdle has run that looper, so
        // the latest dialog is the one just opened.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from zero while LocalDate counts from one.
        picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
    }

    /** Opens the editor for a new period and picks its dates. */
    private fun newPeriod(start: LocalDate, end: LocalDate) {
        compose.tap("记录生理期")
        date("开始", start)
        date("结束", end)
    }

    /** Opens the record shown as [range], scrolling the list to it first. */
    private fun open(range: String) {
        // Needs exactly one node that offers a scroll-to-node action, because records off screen
        // may not be composed until the list is scrolled to them.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(range))
        compose.tap(range)
    }

    @Test
    fun keepsTheMenstrualLog() {
        setting { FeatureSettingsStore(app).setMenstrualEnabled(true) }
        compose.waitForText("生理期记录")
        compose.tap("生理期记录")
        compose.waitForText("还没有生理期记录")
        newPeriod(LocalDate.of(2026, 10, 5), LocalDate.of(2026, 10, 9))
        compose.tap("中")
        compose.onNodeWithText("疼痛程度 0-10").performTextInput("4")
        compose.onNodeWithText("症状").performTextInput("腹痛")
        compose.tap("保存")
        compose.waitForText("2026年10月5日 — 2026年10月9日")

        newPeriod(LocalDate.of(2026, 11, 2), LocalDate.of(2026, 11, 6))
        compose.tap("保存")
        // The two starts are 28 days apart and each record spans 5 days counting both ends (day 5
        // to day 9). Both averages come from these values, and the predicted start is 28 days
        // after the later start.
        compose.waitForText("平均周期：28 天 · 平均经期：5 天")
        compose.waitForText("预计下次开始：2026年11月30日")

        // The end is before the start, so the form shows the error and keeps 保存 disabled; 取消 then
        // leaves the count at two.
        newPeriod(LocalDate.of(2026, 11, 20), LocalDate.of(2026, 11, 18))
        compose.waitForText("结束日期不能早于开始日期")
        compose.onNodeWithText("保存").assertIsNotEnabled()
        compose.tap("取消")

        open("2026年10月5日 — 2026年10月9日")
        compose.onNodeWithText("疼痛程度 0-10").performTextClearance()
        compose.onNodeWithText("疼痛程度 0-10").performTextInput("6")
        compose.tap("保存")
        compose.waitForText("疼痛 6")
        // Editing changed the pain value in place, so there are still two records.
        assertEquals(2, periods().size)
        // A new record after an edit is added, not written over the edited one.
        newPeriod(LocalDate.of(2026, 12, 1), LocalDate.of(2026, 12, 5))
        compose.tap("保存")
        waitFor("a third period") { periods().size == 3 }

        open("2026年11月2日 — 2026年11月6日")
        compose.tap("删除")
        compose.tap("确认删除")
        compose.waitForText("记录已删除")
        // Deleting the middle record leaves the other two, which the DAO lists newest start first,
        // stored as epoch days.
        assertEquals(listOf(LocalDate.of(2026, 12, 1), LocalDate.of(2026, 10, 5)).map { it.toEpochDay() }, periods().map { it.startedOn })
    }

    @Test
    fun importsAnAiDraftOfPeriods() {
        setting { FeatureSettingsStore(app).setMenstrualEnabled(true) }
        proxy.connect()
        compose.waitForText("生理期记录")
        compose.tap("生理期记录")
        // The AI button stays disabled until the saved proxy connection reaches the screen.
        compose.tapEnabled("AI整理")
        compose.onNodeWithText("记录描述").performTextInput("2026-10-05到2026-10-09 量中 腹痛 4分\n11月2日至11月6日 量多")
        compose.tap("解析")
        compose.waitForText("确认生理期草稿")
        // Only toggles inside the dialog are draft checkboxes. The first draft comes preselected
        // and the second does not, so clicking the second selects both.
        val boxes = compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))
        boxes[0].assertIsOn()
        boxes[1].assertIsOff()
        boxes[1].performClick()
        compose.tap("导入所选")
        compose.waitForText("已导入 2 条生理期记录")
        // Both drafts are imported and listed newest first. endedOn is nullable, but both drafts
        // carry an end date.
        assertEquals(
            listOf(LocalDate.of(2026, 11, 2) to LocalDate.of(2026, 11, 6), LocalDate.of(2026, 10, 5) to LocalDate.of(2026, 10, 9)),
            periods().map { LocalDate.ofEpochDay(it.startedOn) to LocalDate.ofEpochDay(it.endedOn!!) }
        )
        // The older record, last in the list, keeps the symptom parsed from the first line of the
        // description.
        assertEquals("腹痛", periods().last().symptoms)
    }
}
