/*
 * Room access to headache_episodes. Inserts overwrite rows with the same key, and reads return
 * episodes newest start first, either as a live Flow or as a one-shot list.
 */
package com.renraro.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface EpisodeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(episode: HeadacheEpisodeEntity)
    @Update suspend fun update(episode: HeadacheEpisodeEntity)
    @Query("select * from headache_episodes order by startedAt desc") fun observeAll(): Flow<List<HeadacheEpisodeEntity>>
    @Query("select * from headache_episodes order by startedAt desc") suspend fun allOnce(): List<HeadacheEpisodeEntity>
    /**
     * Emits at most one open episode (endedAt null). If several are open, only the latest-started
     * one is emitted, and null when none is.
     */
    @Query("select * from headache_episodes where endedAt is null order by startedAt desc limit 1") fun observeActive(): Flow<HeadacheEpisodeEntity?>
    @Query("select * from headache_episodes where id = :id") suspend fun find(id: String): HeadacheEpisodeEntity?
    @Query("delete from headache_episodes where id = :id") suspend fun deleteById(id: String)
    @Query("delete from headache_episodes") suspend fun deleteAll()
}
