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
        val first = runBlocking { app.repository.startEpisode(5f, false).also { app.repository.endEpisode(it, false) } }
        runBlocking { app.repository.startEpisode(7f, false) }
        compose.tap("我的")
        val output = ByteArrayOutputStream()
        val backupUri = Uri.parse("content://test/body-diary-backup.json")
        shadowOf(compose.activity.contentResolver).registerOutputStream(backupUri, output)
        compose.tap("导出备份")
        compose.pick(backupUri)
        compose.waitForText("备份已导出")
        val backup = output.toString("UTF-8")
        assertEquals(2, JSONObject(backup).getJSONArray("episodes").length())
        assertEquals(3, JSONObject(backup).getJSONArray("events").length())

        runBlocking { app.repository.deleteEpisode(first) }
        compose.tap("导入备份")
        compose.pick(compose.document("restore.json", backup))
        compose.waitForText("已恢复")
        assertEquals(2, episodes().size)
        assertEquals(3, runBlocking { db.timelineDao().allOnce() }.size)

        compose.tap("导入备份")
        compose.pick(compose.document("other.json", """{"note": "不是备份"}"""))
        compose.waitForText("恢复失败：不是Body Diary备份文件")
        assertEquals(2, episodes().size)
    }

}
