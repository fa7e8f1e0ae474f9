/*
 * Prepares app-wide state at process start: a repository built once and reached through the
 * Application, the follow-up notification channel, and a background fill of defaults. It also
 * hands WorkManager its configuration.
 */
package com.renraro.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import com.renraro.app.data.RenraRoRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RenraRoApplication : Application(), Configuration.Provider {
    val repository: RenraRoRepository by lazy {
        RenraRoRepository(this)
    }

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            CHANNEL_FOLLOW_UP,
            "复评提醒",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "头痛发作和干预后的状态确认"
            setShowBadge(false)
        }
        // Creating a channel whose ID already exists adds no duplicate, so repeating this on each
        // start keeps one channel.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        // Runs on the IO dispatcher, so onCreate returns without waiting for ensureDefaults to
        // finish.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            repository.ensureDefaults()
        }
    }

    // WorkManager starts on demand with this configuration, so the follow-up reminders need no
    // startup provider.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        // Notifications for this channel must be posted with this same ID.
        const val CHANNEL_FOLLOW_UP = "follow_up"
    }
}
