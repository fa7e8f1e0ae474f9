package com.renraro.app.update

import com.renraro.app.BuildConfig
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The latest release as the release feed describes it.
 */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val downloadUrl: String
)

object AppUpdateManager {
    /**
     * The system property that holds the release feed's address; unset means no check.
     */
    const val FEED_PROPERTY = "renraro.update.feed"

    /**
     * Reads the feed off the main thread. Success carries the release only when it is newer than
     * this build, and null otherwise; every failure is returned, not thrown.
     */
    suspend fun check(): Result<AppUpdateInfo?> = withContext(Dispatchers.IO) {
        runCatching {
            val feed = System.getProperty(FEED_PROPERTY)?.takeIf { it.isNotBlank() } ?: error("未设置更新地址")
            val connection = URL(feed).openConnection().apply {
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            val json = JSONObject(connection.getInputStream().bufferedReader().use { it.readText() })
            AppUpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                notes = json.optString("notes"),
                downloadUrl = json.getString("downloadUrl")
            ).takeIf { it.versionCode > BuildConfig.VERSION_CODE }
        }
    }
}
