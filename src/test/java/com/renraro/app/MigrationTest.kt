/*
 * Rebuilds the database file as schema versions 1 and 2 left it, using raw SQLite, then opens it
 * through the Room singleton to check the upgrade. Each pass of the loop closes and clears the
 * singleton, deletes the file, and writes the old tables, one episode and two notes. The
 * assertions then read the notes, the episode and the new period table. Inserting a period shows
 * that the new table is usable.
 */
package com.renraro.app

import android.database.sqlite.SQLiteDatabase
import com.renraro.app.data.RenraRoDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens body_diary.db as versions 1 and 2 left it; Room upgrades it to 3. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @get:Rule
    val appRule = AppRule()

    /**
     * Version 2 differs from version 1 only by the sortOrder column of timeline_events, which is
     * filled with each note's time.
     */
    private fun oldDatabase(version: Int) {
        // The databases directory may not exist yet when no Room database has been opened in this
        // process.
        val file = app.getDatabasePath("body_diary.db").apply { parentFile!!.mkdirs() }
        // use closes this raw handle before Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            listOf(
                "CREATE TABLE `headache_episodes` (`id` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `stage` TEXT NOT NULL, `currentSeverity` REAL NOT NULL, `maxSeverity` REAL NOT NULL, `note` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                "CREATE TABLE `scheduled_follow_ups` (`id` TEXT NOT NULL, `episodeId` TEXT NOT NULL, `sourceEventId` TEXT, `ruleKey` TEXT NOT NULL, `dueAt` INTEGER NOT NULL, `reminderIndex` INTEGER NOT NULL, `status` TEXT NOT NULL, `workId` TEXT NOT NULL, PRIMARY KEY(`id`))",
                "CREATE TABLE `reminder_rules` (`key` TEXT NOT NULL, `label` TEXT NOT NULL, `firstDelayMinutes` INTEGER NOT NULL, `secondDelayMinutes` INTEGER, `enabled` INTEGER NOT NULL, `isCustom` INTEGER NOT NULL, PRIMARY KEY(`key`))",
                "CREATE TABLE `timeline_events` (`id` TEXT NOT NULL, `episodeId` TEXT NOT NULL, `occurredAt` INTEGER NOT NULL, `type` TEXT NOT NULL, `label` TEXT NOT NULL, `severity` REAL, `note` TEXT NOT NULL, `source` TEXT NOT NULL, `aiGenerated` INTEGER NOT NULL, `confirmed` INTEGER NOT NULL, " +
                    (if (version == 2) "`sortOrder` INTEGER NOT NULL, " else "") +
                    "PRIMARY KEY(`id`), FOREIGN KEY(`episodeId`) REFERENCES `headache_episodes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE INDEX `index_timeline_events_episodeId` ON `timeline_events` (`episodeId`)",
                "CREATE INDEX `index_timeline_events_occurredAt` ON `timeline_events` (`occurredAt`)",
                "CREATE INDEX `index_timeline_events_type` ON `timeline_events` (`type`)",
                "INSERT INTO headache_episodes VALUES ('e', 1000, 5000, 'RESOLVED', 0, 6, '', 5000)",
            ).forEach { old.execSQL(it) }
            // Notes are inserted with the later time first (n0 at 3000, n1 at 2000), so insertion
            // order alone would not pass the ordering check below.
            listOf(3000L, 2000L).forEachIndexed { index, time ->
                old.execSQL(
                    "INSERT INTO timeline_events VALUES (?, 'e', ?, 'NOTE', ?, NULL, '', 'MANUAL', 0, 1" + (if (version == 2) ", ?" else "") + ")",
                    listOf("n$index", time, "记录$index").let { if (version == 2) it + time else it }.toTypedArray()
                )
            }
            // Sets SQLite's user_version, which Room reads to decide which migrations to run.
            old.version = version
        }
    }

    @Test
    fun upgradesVersionOneAndTwo() {
        for (version in 1..2) {
            // Clearing the private singleton makes the next db access open the freshly written
            // file instead of reusing the previous connection.
            RenraRoDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
                (it.get(null) as RenraRoDatabase).close()
                it.set(null, null)
            }
            // Removes the file written by the previous pass, so each version starts from its own
            // schema.
            app.deleteDatabase("body_diary.db")
            oldDatabase(version)
            runBlocking {
                // For both versions, each note's sortOrder must equal its time, and the notes must
                // come back in that order: n1 (2000) before n0 (3000).
                assertEquals(listOf(2000L to "n1", 3000L to "n0"), db.timelineDao().orderedForEpisodeOnce("e").map { it.sortOrder to it.id })
                assertEquals(listOf("e"), db.episodeDao().allOnce().map { it.id })
                // The upgrade adds the period table, which starts empty.
                assertEquals(emptyList<Any>(), db.menstrualPeriodDao().allOnce())
                // Writing a row proves the new table accepts inserts.
                db.menstrualPeriodDao().insert(com.renraro.app.data.MenstrualPeriodEntity("p", 20000, 20004))
                assertEquals(listOf(20000L), db.menstrualPeriodDao().allOnce().map { it.startedOn })
            }
        }
    }
}
