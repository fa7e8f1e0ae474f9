package com.renraro.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.renraro.app.ui.formatDate
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpisodesTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    private val older = LocalDate.now().minusDays(3)
    private val newer = LocalDate.now().minusDays(1)

    private fun events(id: String) = runBlocking { db.timelineDao().orderedForEpisodeOnce(id) }.sortedBy { it.sortOrder }
    private fun episode(id: String) = runBlocking { db.episodeDao().find(id) }

    private fun edit(field: String, value: String) {
        compose.onNodeWithText(field).performTextClearance()
        compose.onNodeWithText(field).performTextInput(value)
    }

    @Test
    fun editsTheHistoryOfEpisodes() {
        storeEpisode("a", at(older, 10), at(older, 12), 4f, at(older, 10, 30) to "PAIN_CHANGE:7", at(older, 11) to "INTERVENTION:咖啡")
        storeEpisode("b", at(newer, 9), at(newer, 9, 30), 3f)
        compose.tap("发作")
        compose.waitForText(formatDate(at(older, 10)))
        val top = { day: LocalDate -> compose.onNodeWithText(formatDate(at(day, 9))).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top(newer) < top(older))

        compose.onNodeWithText(formatDate(at(older, 10))).performClick()
        compose.waitForText("添加诱因")
        // Edit the pain event: its episode's current severity is the latest event's, the highest the highest.
        compose.tap("改", 1)
        edit("内容", "跳痛")
        edit("疼痛 0-10（可空）", "9")
        compose.tap("保存")
        waitFor("edit") { episode("a")!!.maxSeverity == 9f }
        assertEquals("跳痛", events("a")[1].label)
        assertEquals(0f to 9f, episode("a")!!.currentSeverity to episode("a")!!.maxSeverity)

        compose.tap("上移", 2)
        waitFor("move") { events("a")[1].type == "INTERVENTION" }
        compose.tap("删", 1)
        waitFor("delete") { events("a").size == 3 }

        // A start after the end is refused; an earlier one moves the episode's start.
        compose.tap("改", 0)
        edit("时间 yyyy-MM-dd HH:mm", "$older 13:00")
        compose.tap("保存")
        compose.waitForText("开始时间不能晚于结束时间")
        edit("时间 yyyy-MM-dd HH:mm", "$older 09:45")
        compose.tap("保存")
        waitFor("start moved") { episode("a")!!.startedAt == at(older, 9, 45) }

        compose.tap("编辑")
        edit("结束（空为进行中）", "$older 08:00")
        compose.tap("保存")
        compose.waitForText("结束时间不能早于开始时间")
        compose.tap("取消")
        assertEquals(at(older, 12), episode("a")!!.endedAt)

        compose.tap("添加诱因")
        compose.onNodeWithText("诱因").performTextInput("饮酒")
        compose.onNode(hasText("添加")).performClick()
        waitFor("trigger") { events("a").any { it.type == "TRIGGER" && it.label == "饮酒" } }

        compose.tap("删除")
        compose.tap("确认删除")
        waitFor("episode deleted") { episode("a") == null }
        assertEquals(emptyList<Any>(), events("a"))
        assertEquals(listOf("b"), runBlocking { db.episodeDao().allOnce() }.map { it.id })
    }

    @Test
    fun boundaryEventsAndMovesFollowTheRules() = runBlocking {
        storeEpisode("a", at(older, 10), at(older, 12), 4f, at(older, 10, 30) to "PAIN_CHANGE:7", at(older, 11) to "NOTE:记录")
        val ended = events("a").last()
        val refused = runCatching { app.repository.updateEvent(ended.copy(occurredAt = at(older, 9))) }
        assertEquals("结束时间不能早于开始时间", refused.exceptionOrNull()?.message)
        assertEquals(at(older, 12), events("a").last().occurredAt)
        app.repository.updateEvent(ended.copy(occurredAt = at(older, 14)))
        assertEquals(at(older, 14), episode("a")!!.endedAt)

        val ids = events("a").map { it.id }
        app.repository.moveEvent(events("a").first(), -1)
        app.repository.moveEvent(events("a").last(), 1)
        assertEquals(ids, events("a").map { it.id })
        // Two moves in a row each swap the neighbours that the list shows.
        app.repository.moveEvent(events("a")[2], -1)
        app.repository.moveEvent(events("a")[2], 1)
        assertEquals(listOf(ids[0], ids[2], ids[3], ids[1]), events("a").map { it.id })
    }
}
