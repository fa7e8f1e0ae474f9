/*
 * Room access to menstrual_periods: a live newest-first stream, a one-shot read in the same order,
 * writes and deletes.
 */
package com.renraro.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MenstrualPeriodDao {
    /**
     * Emits a fresh list each time the table changes.
     */
    @Query("SELECT * FROM menstrual_periods ORDER BY startedOn DESC")
    fun observeAll(): Flow<List<MenstrualPeriodEntity>>

    @Query("SELECT * FROM menstrual_periods ORDER BY startedOn DESC")
    suspend fun allOnce(): List<MenstrualPeriodEntity>

    /**
     * Replaces a row with the same id, so saving an edited record overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: MenstrualPeriodEntity)

    /**
     * Matches by primary key and changes nothing when no row matches.
     */
    @Update
    suspend fun update(item: MenstrualPeriodEntity)

    @Query("DELETE FROM menstrual_periods WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM menstrual_periods")
    suspend fun deleteAll()
}
