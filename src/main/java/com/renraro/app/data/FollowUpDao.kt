/*
 * Room access to scheduled_follow_ups. Items are inserted with replace-on-conflict, listed per
 * episode by due time, and moved between status strings.
 */
package com.renraro.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FollowUpDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(item: ScheduledFollowUpEntity)
    @Query("select * from scheduled_follow_ups where episodeId = :episodeId order by dueAt asc") suspend fun scheduledForEpisode(episodeId: String): List<ScheduledFollowUpEntity>
    @Query("select * from scheduled_follow_ups where id = :id") suspend fun find(id: String): ScheduledFollowUpEntity?
    @Query("update scheduled_follow_ups set status = :status where id = :id") suspend fun updateStatus(id: String, status: String)
    /**
     * Bulk-cancels only the still-SCHEDULED follow-ups of one episode and leaves ANSWERED ones
     * untouched. The literals must match FollowUpStatus names.
     */
    @Query("update scheduled_follow_ups set status = 'CANCELLED' where episodeId = :episodeId and status = 'SCHEDULED'") suspend fun cancelForEpisode(episodeId: String)
    @Query("delete from scheduled_follow_ups") suspend fun deleteAll()
}
