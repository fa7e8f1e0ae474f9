/*
 * Room access to the timeline_events table. Most reads sort newest first, while the ascending
 * queries replay an episode in order.
 */
package com.renraro.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TimelineDao {
    @Query("SELECT * FROM timeline_events ORDER BY occurredAt DESC")
    fun observeAll(): Flow<List<TimelineEventEntity>>

    @Query("SELECT * FROM timeline_events WHERE episodeId = :episodeId ORDER BY occurredAt DESC")
    fun observeForEpisode(episodeId: String): Flow<List<TimelineEventEntity>>

    @Query("SELECT * FROM timeline_events ORDER BY occurredAt DESC")
    suspend fun allOnce(): List<TimelineEventEntity>

    @Query("SELECT * FROM timeline_events WHERE episodeId = :episodeId ORDER BY occurredAt DESC")
    suspend fun allForEpisodeOnce(episodeId: String): List<TimelineEventEntity>

    /**
     * Ascending order with LIMIT 1 returns the earliest event of that type. It returns null when
     * the episode has none.
     */
    @Query("SELECT * FROM timeline_events WHERE episodeId = :episodeId AND type = :type ORDER BY occurredAt ASC LIMIT 1")
    suspend fun firstOfType(episodeId: String, type: String): TimelineEventEntity?

    @Query("SELECT * FROM timeline_events WHERE episodeId = :episodeId ORDER BY occurredAt ASC")
    suspend fun orderedForEpisodeOnce(episodeId: String): List<TimelineEventEntity>

    /**
     * Uses Room's default ABORT strategy, so inserting an existing id throws instead of replacing
     * the row.
     */
    @Insert
    suspend fun insert(event: TimelineEventEntity)

    /**
     * Matches the row by primary key. If no row has that id, nothing changes.
     */
    @Update
    suspend fun update(event: TimelineEventEntity)

    @Query("DELETE FROM timeline_events WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Clears every timeline event regardless of episode.
     */
    @Query("DELETE FROM timeline_events")
    suspend fun deleteAll()
}
