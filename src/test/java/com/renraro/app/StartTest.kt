/*
 * Starts the app as a user would and checks the first screen, the four other tabs, the follow-up
 * notification channel and the default reminder rules. Each tab is drawn to a PNG with natively
 * rendered graphics, so the screens can be looked at after the run.
 */
package com.renraro.app

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renraro.app.data.RuleKeys
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: RenraRoApplication, then MainActivity; each tab is opened and drawn to
 * target/screens/<route>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    @Test
    fun startsOnTodayWithFiveTabsAndDefaults() {
        // Matching text together with selectable picks the tab item rather than other text with
        // the same words.
        compose.onNode(hasText("今日") and isSelectable()).assertIsSelected()
        compose.screenshot("today")
        listOf("发作" to "episodes", "日历" to "calendar", "趋势" to "trends", "我的" to "settings").forEach { (tab, route) ->
            compose.onNode(hasText(tab) and isSelectable()).performClick()
            compose.onNode(hasText(tab) and isSelectable()).assertIsSelected()
            compose.screenshot(route)
        }
        // The application creates the follow-up channel at start.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(RenraRoApplication.CHANNEL_FOLLOW_UP))
        // Default rules may arrive after launch, so the count is polled before the keys are
        // compared.
        waitFor("default rules") { runBlocking { db.reminderRuleDao().allOnce().size } == RuleKeys.defaults.size }
        assertEquals(RuleKeys.defaults.map { it.key }.sorted(), runBlocking { db.reminderRuleDao().allOnce() }.map { it.key }.sorted())
    }
}
