package com.renraro.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.renraro.app.ai.AiProxyConfig
import com.renraro.app.ai.AiSettingsStore
import com.renraro.app.ui.formatDate
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that go through the DeepSeek proxy, here its stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AiTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val proxy = ProxyStub()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(proxy).around(compose)

    private fun dialogBoxes() = compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))
    private fun hasText(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun connectsAndTestsTheConnection() {
        setting { AiSettingsStore(app).save(AiProxyConfig()) }
        compose.tap("我的")
        compose.waitForText("未连接")
        compose.tap("连接DeepSeek")
        compose.onNodeWithText("代理地址").performTextInput(proxy.url)
        compose.onNodeWithText("访问令牌").performTextInput(proxy.token)
        compose.tap("保存")
        compose.waitForText("已连接")
        compose.tap("测试连接")
        compose.waitForText("连接成功")

        compose.tap("连接DeepSeek")
        compose.onNodeWithText("访问令牌").performTextClearance()
        compose.onNodeWithText("访问令牌").performTextInput("wrong")
        compose.tap("保存")
        // The dialog saves through DataStore; a person reads the dialog's closing, the test waits for the save.
        waitFor("saved token") { compose.vm.aiConfig.value.token == "wrong" }
        compose.tap("测试连接")
        compose.waitForText("连接失败：访问令牌无效")

        proxy.process.destroy()
        proxy.process.waitFor()
        compose.tap("测试连接")
        compose.waitUntil(10_000) { hasText("连接失败") && !hasText("访问令牌无效") }
    }

    @Test
    fun importAiDraftFollowsSelectionClampingAndDefaults() = runBlocking {
        val draft = """{"episodes": [
            {"startedAt": "2026-03-05T08:00+08:00", "endedAt": "null", "maxSeverity": 12},
            {"startedAt": "2026-03-06T08:00+08:00", "endedAt": "2026-03-06T09:00+08:00", "maxSeverity": -3,
             "events": [{"occurredAt": "2026-03-06T08:30+08:00", "type": "NOTE", "label": "喝水", "severity": null}]},
            {"startedAt": "2026-03-07T08:00+08:00"}]}"""
        assertEquals(2, app.repository.importAiDraft(draft, setOf(0, 1)))
        val (second, first) = db.episodeDao().allOnce()
        assertEquals(10f to 10f, first.maxSeverity to first.currentSeverity)
        assertEquals("ACTIVE" to null, first.stage to first.endedAt)
        assertEquals(0f, second.maxSeverity)
        assertEquals(listOf("从历史日记导入"), db.timelineDao().allForEpisodeOnce(first.id).map { it.label })
        assertNull(db.timelineDao().allForEpisodeOnce(second.id).single().severity)
    }

    @Test
    fun supplementsAnEpisodeTimeline() {
        proxy.connect()
        val day = LocalDate.of(2026, 3, 5)
        storeEpisode("a", at(day, 8), at(day, 12), 5f)
        compose.tap("发作")
        compose.waitForText(formatDate(at(day, 8)))
        compose.onNodeWithText(formatDate(at(day, 8))).performClick()
        compose.tapEnabled("AI补录")
        compose.tap("解析")
        compose.waitForText("请粘贴复诊提醒短信、回复或纯文本备注。")

        compose.tapEnabled("AI补录")
        compose.onNodeWithText("复诊提醒短信、回复或备注").performTextInput("09:10 喝了咖啡\n10:00 头痛 7分\n11:30 记一下：有点累")
        compose.onNodeWithText("基准日期").performTextClearance()
        compose.onNodeWithText("基准日期").performTextInput("2026-03-05")
        compose.tap("解析")
        compose.waitForText("确认补录事件")
        assertEquals(3, dialogBoxes().fetchSemanticsNodes().size)
        dialogBoxes()[0].performClick()
        dialogBoxes()[1].performClick()
        compose.tap("导入所选")
        compose.waitForText("已导入 2 条事件")
        val added = runBlocking { db.timelineDao().orderedForEpisodeOnce("a") }.filter { it.aiGenerated && !it.confirmed }
        assertEquals(listOf("09:10", "10:00").map { OffsetDateTime.parse("2026-03-05T$it+08:00").toInstant().toEpochMilli() }, added.map { it.occurredAt })
        assertEquals(listOf(null, 7f), added.map { it.severity })
    }

    @Test
    fun importsAnOldDiary() {
        proxy.connect()
        compose.tap("我的")
        compose.tapEnabled("导入历史日记")
        compose.pick(compose.document("diary.txt", "2026-03-05 08:00 头痛 6分 10:30 缓解了\n3月7日 09:00 头痛 4分 11:00 好了\n2026-03-09 20:00 头痛 5分"))
        compose.waitForText("确认导入的发作")
        assertEquals(3, dialogBoxes().fetchSemanticsNodes().size)
        dialogBoxes()[1].performClick()
        compose.tap("导入所选")
        compose.waitForText("已导入 2 次发作")
        val (open, ended) = runBlocking { db.episodeDao().allOnce() }
        assertEquals(listOf("2026-03-09T20:00+08:00", "2026-03-05T08:00+08:00").map { OffsetDateTime.parse(it).toInstant().toEpochMilli() }, listOf(open.startedAt, ended.startedAt))
        assertEquals(null to 6f, open.endedAt to ended.maxSeverity)
        assertTrue(runBlocking { db.timelineDao().allOnce() }.all { it.aiGenerated && !it.confirmed })
        compose.tap("发作")
        compose.waitForText(formatDate(open.startedAt))

        compose.tap("我的")
        compose.tapEnabled("导入历史日记")
        compose.pick(compose.document("notes.txt", "今天头痛"))
        compose.waitForText("解析失败：没有找到带日期的发作记录")
        assertEquals(2, runBlocking { db.episodeDao().allOnce() }.size)
    }
}
