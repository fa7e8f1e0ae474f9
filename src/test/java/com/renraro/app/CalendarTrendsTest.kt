package com.renraro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.renraro.app.data.FeatureSettingsStore
import com.renraro.app.data.MenstrualPeriodEntity
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarTrendsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val proxy = ProxyStub()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(proxy).around(compose)

    private val month = YearMonth.now()
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Two episodes on day 1 and one on day 3 of this month, one on day 10 of last month. */
    @Before
    fun episodes() {
        storeEpisode("a", at(month.atDay(1), 9), at(month.atDay(1), 10), 4f)
        storeEpisode("b", at(month.atDay(1), 15), at(month.atDay(1), 18), 8f, at(month.atDay(1), 16) to "INTERVENTION:咖啡")
        storeEpisode("c", at(month.atDay(3), 9), at(month.atDay(3), 11), 6f)
        storeEpisode("d", at(month.minusMonths(1).atDay(10), 9), at(month.minusMonths(1).atDay(10), 10), 5f)
    }

    @Test
    fun calendarMarksEpisodesAndPeriods() {
        runBlocking { db.menstrualPeriodDao().insert(MenstrualPeriodEntity("p", month.atDay(2).toEpochDay(), month.atDay(6).toEpochDay())) }
        compose.tap("日历")
        compose.waitForText("2次")
        assertEquals(1, count("1次"))
        assertEquals(0, count("经"))
        compose.tap("3")
        compose.waitForText("最高 6 分")
        assertEquals(0, compose.onAllNodesWithText("经期前后", substring = true).fetchSemanticsNodes().size)

        setting { FeatureSettingsStore(app).setMenstrualEnabled(true) }
        compose.waitForText("经")
        assertEquals(5, count("经"))
        compose.waitForText("经期前后")
        compose.tap("‹ 上月")
        compose.waitForText("${month.minusMonths(1).year}年${month.minusMonths(1).monthValue}月")
        assertEquals(1, count("1次"))
        assertEquals(0, count("经"))
    }

    @Test
    fun trendsChartAndReport() {
        compose.tap("趋势")
        compose.waitForText("峰值：1 2次")
        compose.tap("头痛天数")
        compose.waitForText("峰值：1 1天")
        compose.tap("按年")
        compose.waitForText("峰值：${month.monthValue}月 2天")
        compose.tap("按月")
        compose.tap("‹ 上月")
        compose.waitForText("${month.minusMonths(1).year}年${month.minusMonths(1).monthValue}月 · 按日变化")
        compose.waitForText("峰值：10 1天")

        compose.onNodeWithText("截止日期").performTextClearance()
        compose.onNodeWithText("截止日期").performTextInput(month.atDay(3).toString())
        compose.tap("周报")
        compose.waitForText("生成失败：请先填写代理地址和访问令牌")
        proxy.connect()
        waitFor("connection") { compose.vm.aiConfig.value.configured }
        compose.tap("周报")
        compose.waitForText("周报：共 3 次发作")
        compose.waitForText("咖啡×1")
    }
}
