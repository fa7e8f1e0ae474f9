/*
 * Room access to the reminder_rules table: a live ordered stream, one-shot reads, seeding, upserts
 * and deletion.
 */
package com.renraro.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReminderRuleDao {
    /**
     * Sorted by key, so list order stays stable as rules change.
     */
    @Query("SELECT * FROM reminder_rules ORDER BY key")
    fun observeAll(): Flow<List<ReminderRuleEntity>>

    @Query("SELECT * FROM reminder_rules")
    suspend fun allOnce(): List<ReminderRuleEntity>

    @Query("SELECT * FROM reminder_rules WHERE `key` = :key")
    suspend fun find(key: String): ReminderRuleEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertDefaults(rules: List<ReminderRuleEntity>)

    /**
     * REPLACE overwrites a row whose key matches, so editing a rule is the same call as adding
     * one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(rule: ReminderRuleEntity)

    /**
     * Removes the row only when it is custom. A built-in key matches nothing and is left in place.
     */
    @Query("DELETE FROM reminder_rules WHERE isCustom = 1 AND `key` = :key")
    suspend fun deleteCustom(key: String)

    @Query("DELETE FROM reminder_rules")
    suspend fun deleteAll()
}
