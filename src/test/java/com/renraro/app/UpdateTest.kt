/*
 * Checks the update prompt against a local HTTP server that serves a release record read from
 * stubs. The feed rule starts the server on a free port and points AppUpdateManager at it through
 * a system property. The activity launches after that, so its start-up check sees the newer
 * release. The second test calls the check directly for the same-version and no-feed cases.
 */
package com.renraro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renraro.app.update.AppUpdateManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /** Serves stubs/release-feed.json (version code 15), or the same record as code 14, on 127.0.0.1. */
    private val feed = object : ExternalResource() {
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val record = File("stubs/release-feed.json").readText()

        override fun before() {
            // The second path serves the record with every "15" replaced by "14". That turns
            // version code 15 into 14, and any other 15 in the record changes too.
            listOf("/feed.json" to record, "/old.json" to record.replace("15", "14")).forEach { (path, body) ->
                server.createContext(path) { exchange ->
                    val bytes = body.toByteArray()
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
            }
            server.start()
            // Set before the activity starts, so the app's first check uses this server.
            System.setProperty(AppUpdateManager.FEED_PROPERTY, "http://127.0.0.1:${server.address.port}/feed.json")
        }

        override fun after() {
            System.clearProperty(AppUpdateManager.FEED_PROPERTY)
            // Clears the property and stops the server at once, so later tests see no feed.
            server.stop(0)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(feed).around(compose)

    @Test
    fun newerReleaseOffersItsDownload() {
        compose.waitForText("发现新版本 0.7.0")
        compose.waitForText("月经记录支持AI整理")
        compose.tap("去下载")
        compose.waitForText("新版本 0.7.0")
        compose.waitForText("当前版本 0.6.1")
        compose.tap("下载")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The download opens in another app through a view intent carrying the address from the
        // record.
        assertEquals(Uri.parse("http://127.0.0.1:8000/body-diary-0.7.0.apk"), intent.data)
    }

    @Test
    fun sameReleaseOrNoFeedOffersNothing() = runBlocking {
        // Points the check at /old.json; a release no newer than the app gives null.
        System.setProperty(AppUpdateManager.FEED_PROPERTY, System.getProperty(AppUpdateManager.FEED_PROPERTY).replace("feed", "old"))
        assertNull(AppUpdateManager.check().getOrThrow())
        System.clearProperty(AppUpdateManager.FEED_PROPERTY)
        // Without the property there is no feed to read, so the check returns a failed Result
        // rather than null.
        assertTrue(AppUpdateManager.check().isFailure)
    }
}
