package com.renraro.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.renraro.app.data.RenraRoDatabase
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

val app: RenraRoApplication get() = ApplicationProvider.getApplicationContext()
val db: RenraRoDatabase get() = RenraRoDatabase.get(app)

/**
 * Gives each test a test WorkManager and its own database: the database singleton outlives the
 * Application that Robolectric creates anew for every test.
 */
class AppRule : ExternalResource() {
    override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun after() {
        WorkManagerTestInitHelper.closeWorkDatabase()
        RenraRoDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as RenraRoDatabase?)?.close()
            it.set(null, null)
        }
    }
}

/** Waits, idling the main looper, until [done] holds. */
fun waitFor(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun MainRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Draws the activity's window into target/screens/[name].png so the screen can be looked at. */
fun MainRule.screenshot(name: String) {
    waitForIdle()
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

fun MainRule.onAllNodesWithTextOrNull(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().firstOrNull()
