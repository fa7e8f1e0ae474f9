package com.renraro.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.renraro.app.data.RenraRoDatabase
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Looked up on every use, so both follow the current test's Application and database.
 */
val app: RenraRoApplication get() = ApplicationProvider.getApplicationContext()
val db: RenraRoDatabase get() = RenraRoDatabase.get(app)

/**
 * Gives each test a test WorkManager and an empty database (with the default rules): the database
 * singleton outlives the Application that Robolectric creates anew for every test, as does the ViewModel factory.
 */
class AppRule : ExternalResource() {
    public override fun before() {
        // The synchronous executor runs enqueued work at once, so its results can be checked right
        // after the call.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // Granted so that posting follow-up notifications is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    public override fun after() {
        // Closes WorkManager's test database before the next test initialises a new one.
        WorkManagerTestInitHelper.closeWorkDatabase()
        // Nullable because a test may never open the database; the next get() builds a new one for
        // the next Application.
        RenraRoDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as RenraRoDatabase?)?.close()
            it.set(null, null)
        }
        // The factory keeps the first Application it saw, so the next test's ViewModel would get the closed database.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Waits, idling the main looper, until [done] holds. */
fun waitFor(what: String, done: () -> Boolean) {
    // Polls for up to 10 seconds, then fails with an IllegalStateException naming [what].
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Idling the main looper runs posted work such as recomposition and coroutines resumed on
        // Main.
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        // Gives background threads such as Room's time to progress between checks.
        Thread.sleep(20)
    }
}

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun MainRule.waitForText(text: String) {
    // Matches text as a substring, so part of a longer label is enough.
    val found = runCatching { waitFor(text) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } }
    found.exceptionOrNull()?.let { error ->
        val roots = onAllNodes(androidx.compose.ui.test.isRoot())
        // Dialogs are separate roots, so every root's tree is printed before the failure is
        // rethrown.
        roots.fetchSemanticsNodes().indices.forEach { println("SCREEN: " + roots[it].printToString()) }
        throw error
    }
}

/** Draws the activity's window into target/screens/[name].png so the screen can be looked at. */
fun MainRule.screenshot(name: String) {
    waitForIdle()
    val view = activity.window.decorView
    // Needs a laid-out window: createBitmap rejects a width or height of 0.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    // The path is relative to the working directory; PNG is lossless, so the quality value does
    // not matter.
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * Exact text match; returns the first node's semantics, or null when none exists.
 */
fun MainRule.onAllNodesWithTextOrNull(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().firstOrNull()

/** Runs stubs/deepseek_proxy.py on a free port for one test; [connect] points the app at it. */
class ProxyStub(val token: String = "test-token") : ExternalResource() {
    lateinit var url: String
    lateinit var process: Process

    override fun before() {
        // Port 0 lets the script take a free port; its first output line must announce the
        // address.
        process = ProcessBuilder("python3", "stubs/deepseek_proxy.py", "--port", "0", "--token", token)
            .redirectErrorStream(true).start()
        // Blocks until that first line arrives, and keeps what follows "listening on ".
        url = process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
    }

    public override fun after() {
        process.destroy()
    }

    // Defaults to the token the script was started with; passing another makes the app use a
    // different one.
    fun connect(token: String = this.token) = setting {
        com.renraro.app.ai.AiSettingsStore(app).save(com.renraro.app.ai.AiProxyConfig(url, token))
    }
}

/**
 * Local wall-clock time on [day] as epoch milliseconds in the system zone.
 */
fun at(day: java.time.LocalDate, hour: Int, minute: Int = 0): Long =
    day.atTime(hour, minute).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()

/** Stores an ended episode from [start] to [end] with an EPISODE_STARTED event at [severity], and [events]. */
fun storeEpisode(id: String, start: Long, end: Long?, severity: Float, vararg events: Pair<Long, String>) = kotlinx.coroutines.runBlocking {
    // With no [end] the episode stays ACTIVE; [severity] is stored as both current and highest.
    db.episodeDao().insert(com.renraro.app.data.HeadacheEpisodeEntity(id, start, end, if (end == null) "ACTIVE" else "RESOLVED", severity, severity))
    // Each event is "TYPE:label"; without a colon both parts are the whole string, so "NOTE" gives
    // type NOTE and label NOTE.
    val all = listOf(Triple(start, "EPISODE_STARTED", "头痛开始")) + events.map { Triple(it.first, it.second.substringBefore(':'), it.second.substringAfter(':')) } +
        listOfNotNull(end?.let { Triple(it, "EPISODE_ENDED", "完全缓解") })
    all.forEachIndexed { index, (time, type, label) ->
        val value = when (type) { "EPISODE_STARTED" -> severity; "EPISODE_ENDED" -> 0f; else -> label.toFloatOrNull() }
        // Ids follow list order: the start is index 0 and the end, when present, is last.
        db.timelineDao().insert(com.renraro.app.data.TimelineEventEntity("$id-$index", id, time, type, label, value))
    }
}

/** The ViewModel that the screens share. */
val MainRule.vm: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** Taps [text] once it is enabled: the AI buttons wait for the saved connection to reach the screen. */
fun MainRule.tapEnabled(text: String) {
    // assertIsEnabled throws until the node exists and is enabled; runCatching turns that into a
    // yes or no.
    waitFor("$text enabled") { runCatching { onAllNodesWithText(text)[0].assertIsEnabled() }.isSuccess }
    tap(text)
}

/** Scrolls the [index]th node with [text] into view where it can, then clicks it. */
fun MainRule.tap(text: String, index: Int = 0) {
    val node = onAllNodesWithText(text)[index]
    // Nodes outside a scrolling container cannot be scrolled to; that failure is ignored and the
    // click still happens.
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** Answers the document picker that the screen opened last with [uri]. */
fun MainRule.pick(uri: android.net.Uri) {
    val shadow = shadowOf(activity)
    // Waits until the screen has launched the picker, then answers with that same intent so the
    // result reaches its request.
    waitFor("picker") { shadow.peekNextStartedActivityForResult() != null }
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
    waitForIdle()
}

/** Registers [text] as the content of a picked document and returns its address. */
fun MainRule.document(name: String, text: String): android.net.Uri =
    android.net.Uri.parse("content://test/$name").also {
        // The text is served as the document's content when the screen opens this address.
        shadowOf(activity.contentResolver).registerInputStream(it, text.byteInputStream())
    }

/** Writes a setting from another thread, as the app's own coroutines do, and waits for it. */
fun setting(write: suspend () -> Unit) = kotlin.concurrent.thread { kotlinx.coroutines.runBlocking { write() } }.join()
