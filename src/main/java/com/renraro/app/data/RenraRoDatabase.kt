/*
 * Declares the Room database of five entity tables at schema version 3, with one DAO accessor per
 * table. get lazily builds a single process-wide instance and registers the 1→2 and 2→3 migrations
 * so older on-device databases upgrade step by step.
 */
package com.renraro.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        HeadacheEpisodeEntity::class,
        ScheduledFollowUpEntity::class,
        ReminderRuleEntity::class,
        TimelineEventEntity::class,
        MenstrualPeriodEntity::class
    ],
    version = 3,
    exportSchema = true
)
abstract class RenraRoDatabase : RoomDatabase() {
    abstract fun episodeDao(): EpisodeDao
    abstract fun followUpDao(): FollowUpDao
    abstract fun reminderRuleDao(): ReminderRuleDao
    abstract fun timelineDao(): TimelineDao
    abstract fun menstrualPeriodDao(): MenstrualPeriodDao

    companion object {
        private val MIGRATION_1_2 =
            object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // DEFAULT 0 is needed because SQLite cannot add a NOT NULL column to a table
                    // that already has rows without a default.
                    db.execSQL("ALTER TABLE timeline_events ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0")
                    // Copies each existing row's occurredAt into sortOrder, so old events keep
                    // their chronological order; a row with occurredAt 1000 gets sortOrder 1000.
                    db.execSQL("UPDATE timeline_events SET sortOrder = occurredAt")
                }
            }

        private val MIGRATION_2_3 =
            object : Migration(2, 3) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Columns, nullability and primary key must match MenstrualPeriodEntity
                    // exactly, or Room's schema check fails when the migrated database opens.
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS menstrual_periods (id TEXT NOT NULL, startedOn INTEGER NOT NULL, endedOn INTEGER, flow TEXT NOT NULL, painSeverity REAL, symptoms TEXT NOT NULL, note TEXT NOT NULL, source TEXT NOT NULL, aiGenerated INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))"
                    )
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_menstrual_periods_startedOn ON menstrual_periods(startedOn)")
                }
            }

        /**
         * Volatile lets other threads see a published instance without taking the lock.
         */
        @Volatile
        private var instance: RenraRoDatabase? = null

        /**
         * The second null check inside synchronized stops two racing threads from building
         * separate databases, and applicationContext avoids holding a shorter-lived caller
         * context.
         */
        fun get(context: Context): RenraRoDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    RenraRoDatabase::class.java,
                    "body_diary.db"
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3).build().also { instance = it }
            }
    }
}
