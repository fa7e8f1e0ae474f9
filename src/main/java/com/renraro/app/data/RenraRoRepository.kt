/*
 * Keeps a headache diary in a Room database, with its episodes, timeline events, reminder rules
 * and menstrual periods, and exports or restores all four as one JSON backup. Screens observe the
 * DAO Flows, and the suspend methods write entities. Starting an episode or adding an intervention
 * asks the follow-up scheduler to plan reminders, while ending or deleting an episode cancels
 * them. Updating or deleting an event recomputes the episode's current and maximum severity from
 * its events. Restore clears every table inside one transaction before reinserting, and the draft
 * imports run helper functions inside a transaction.
 */
package com.renraro.app.data

import android.content.Context
import androidx.room.withTransaction
import com.renraro.app.reminder.FollowUpScheduler
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

class RenraRoRepository(private val context: Context) {
    /**
     * The database from RenraRoDatabase.get; the scheduler below is handed this same instance, so
     * reminder rows and the writes here go to one database.
     */
    internal val db = RenraRoDatabase.get(context)
    private val scheduler = FollowUpScheduler(context, db)

    /**
     * Each of these Flows comes straight from a DAO observe query, so collectors get fresh lists
     * as rows change rather than a one-time snapshot.
     */
    val activeEpisode: Flow<HeadacheEpisodeEntity?> = db.episodeDao().observeActive()
    val episodes: Flow<List<HeadacheEpisodeEntity>> = db.episodeDao().observeAll()
    val timeline: Flow<List<TimelineEventEntity>> = db.timelineDao().observeAll()
    val reminderRules: Flow<List<ReminderRuleEntity>> = db.reminderRuleDao().observeAll()
    val menstrualPeriods: Flow<List<MenstrualPeriodEntity>> = db.menstrualPeriodDao().observeAll()

    /**
     * Restore calls the same insertDefaults after reloading rules, so both paths rely on
     * RuleKeys.defaults for the built-in reminder set.
     */
    suspend fun ensureDefaults() {
        db.reminderRuleDao().insertDefaults(RuleKeys.defaults)
    }

    /**
     * Returns the new episode id. The episode row and its EPISODE_STARTED event share one
     * timestamp, and the current and maximum severity both begin at the given value, so an episode
     * started at 6 reads current 6, max 6.
     */
    suspend fun startEpisode(severity: Float, isProdrome: Boolean): String {
        val now = System.currentTimeMillis()
        val id = UUID.randomUUID().toString()
        db.episodeDao().insert(
            HeadacheEpisodeEntity(
                id = id,
                startedAt = now,
                stage = if (isProdrome) "PRODROME" else "ACTIVE",
                currentSeverity = severity,
                maxSeverity = severity
            )
        )
        db.timelineDao().insert(
            TimelineEventEntity(
                id = UUID.randomUUID().toString(),
                episodeId = id,
                occurredAt = now,
                type = "EPISODE_STARTED",
                label = if (isProdrome) "出现前驱" else "头痛开始",
                severity = severity
            )
        )
        // The episode start schedules under the episode rule with no triggering event.
        scheduler.scheduleForRule(id, null, RuleKeys.EPISODE, 0)
        return id
    }

    /**
     * An unknown id returns silently with no write. Severity 1 or more sets ACTIVE and anything
     * lower sets RECOVERING, which also moves a PRODROME episode on; for example max 6 and new
     * severity 0.5 keeps max 6 and sets RECOVERING.
     */
    suspend fun addPain(episodeId: String, severity: Float) {
        val current = db.episodeDao().find(episodeId) ?: return
        val now = System.currentTimeMillis()
        db.episodeDao().update(
            current.copy(
                currentSeverity = severity,
                maxSeverity = max(current.maxSeverity, severity),
                stage = if (severity >= 1f) "ACTIVE" else "RECOVERING",
                updatedAt = now
            )
        )
        // formatSeverity keeps the label short: 4.0 prints as 4 and 4.5 prints as 4.5.
        db.timelineDao().insert(
            TimelineEventEntity(
                id = UUID.randomUUID().toString(),
                episodeId = episodeId,
                occurredAt = now,
                type = "PAIN_CHANGE",
                label = "疼痛变化为 ${formatSeverity(severity)} 分",
                severity = severity
            )
        )
    }

    /**
     * The episode id is not checked here. The new event's id is passed to the scheduler as the
     * triggering event, so the reminders it plans are tied to this intervention, and
     * overrideDelayMinutes is passed through unchanged.
     */
    suspend fun addIntervention(
        episodeId: String,
        ruleKey: String,
        label: String,
        overrideDelayMinutes: Int? = null
    ) {
        val now = System.currentTimeMillis()
        val eventId = UUID.randomUUID().toString()
        db.timelineDao().insert(
            TimelineEventEntity(
                id = eventId,
                episodeId = episodeId,
                occurredAt = now,
                type = "INTERVENTION",
                label = label
            )
        )
        scheduler.scheduleForRule(episodeId, eventId, ruleKey, 0, overrideDelayMinutes)
    }

    /**
     * A trigger has no severity, so it never changes the episode's severities and schedules no
     * reminder; only the label is trimmed.
     */
    suspend fun addTrigger(episodeId: String, label: String) {
        db.timelineDao().insert(
            TimelineEventEntity(
                id = UUID.randomUUID().toString(),
                episodeId = episodeId,
                occurredAt = System.currentTimeMillis(),
                type = "TRIGGER",
                label = label.trim()
            )
        )
    }

    suspend fun updateEvent(event: TimelineEventEntity) {
        // The event and, for a boundary event, the episode's start or end are written in one
        // transaction. The severity refresh runs afterwards as separate writes.
        db.withTransaction {
            applyEventUpdate(event)
        }
        // Runs after the transaction commits, so if this step throws, the edited event stays saved
        // with the episode's earlier severities.
        refreshEpisodeSeverity(event.episodeId)
    }

    /**
     * The require check throws IllegalArgumentException before any write; an end equal to the
     * start passes, while start 1000 with end 900 is rejected.
     */
    suspend fun updateEpisodeTimes(
        episodeId: String,
        startedAt: Long,
        endedAt: Long?,
        note: String
    ) {
        require(endedAt == null || endedAt >= startedAt) { "结束时间不能早于开始时间" }
        db.withTransaction {
            // error throws inside the transaction, so a missing episode rolls back and nothing is
            // written.
            val current = db.episodeDao().find(episodeId) ?: error("找不到这次发作")
            db.episodeDao().update(
                current.copy(
                    startedAt = startedAt,
                    endedAt = endedAt,
                    note = note.trim(),
                    updatedAt = System.currentTimeMillis()
                )
            )
            // Only the first EPISODE_STARTED event follows the new start time, keeping the
            // timeline in step with the episode row.
            db.timelineDao().firstOfType(episodeId, "EPISODE_STARTED")?.let {
                db.timelineDao().update(it.copy(occurredAt = startedAt))
            }
            // The end event is moved only when a new end time is given.
            endedAt?.let { end ->
                db.timelineDao().firstOfType(episodeId, "EPISODE_ENDED")?.let {
                    db.timelineDao().update(it.copy(occurredAt = end))
                }
            }
        }
    }

    /**
     * direction is added to the event's position, so -1 moves it one place earlier and +1 one
     * place later. A position outside the list, or an event not found, ends the transaction with
     * no change.
     */
    suspend fun moveEvent(event: TimelineEventEntity, direction: Int) {
        db.withTransaction {
            // Positions are taken in sortOrder order, so from and to are neighbours by sort order,
            // whatever order the DAO returns.
            val events = db.timelineDao().orderedForEpisodeOnce(event.episodeId).sortedBy { it.sortOrder }
            val from = events.indexOfFirst { it.id == event.id }
            val to = from + direction
            if (from !in events.indices || to !in events.indices) return@withTransaction
            // Give every event a distinct sort order first, then swap the two neighbours.
            val rebased = events.mapIndexed { index, item ->
                val base = events.minOfOrNull { it.occurredAt } ?: System.currentTimeMillis()
                // Every item gets the same base, the earliest occurredAt, plus its index. Three
                // events with earliest time 5000 become 5000, 5001 and 5002, so two events with
                // equal sortOrder can still be told apart and swapped.
                item.copy(sortOrder = base + index)
            }
            // All rows are rewritten first; the next two updates then overwrite just the pair.
            // Moving index 1 by +1 leaves them at 5002 and 5001.
            rebased.forEach { db.timelineDao().update(it) }
            db.timelineDao().update(rebased[from].copy(sortOrder = rebased[to].sortOrder))
            db.timelineDao().update(rebased[to].copy(sortOrder = rebased[from].sortOrder))
        }
    }

    /**
     * Not wrapped in a transaction. If no event with a severity remains, the refresh leaves the
     * episode's stored severities as they were.
     */
    suspend fun deleteEvent(event: TimelineEventEntity) {
        db.timelineDao().deleteById(event.id)
        refreshEpisodeSeverity(event.episodeId)
    }

    suspend fun deleteEpisode(episodeId: String) {
        // Reminders for the episode are cancelled before its row is deleted.
        scheduler.cancelForEpisode(episodeId)
        db.episodeDao().deleteById(episodeId)
    }

    private suspend fun refreshEpisodeSeverity(episodeId: String) {
        val episode = db.episodeDao().find(episodeId) ?: return
        // Severity is taken from the events oldest first, and only events that carry a severity
        // count. The last of these, the latest, becomes the current severity.
        val values = db.timelineDao().orderedForEpisodeOnce(episodeId).mapNotNull { it.severity }
        // With no severity-bearing events, the stored current and max values are kept rather than
        // reset.
        if (values.isEmpty()) return
        // Values 3, 7, 4 in event order give current 4 and max 7. The max is rebuilt from the
        // events, so deleting the event that held 7 lowers it to 4.
        db.episodeDao().update(
            episode.copy(
                currentSeverity = values.last(),
                maxSeverity = values.maxOrNull() ?: episode.maxSeverity,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * An unknown id returns with no write. Residual ends at severity 0.5 with stage RESIDUAL,
     * otherwise at 0 with RESOLVED, and the end event carries the same severity, so a later
     * severity refresh reads that value when the end event is the latest one with a severity.
     */
    suspend fun endEpisode(episodeId: String, residual: Boolean) {
        val current = db.episodeDao().find(episodeId) ?: return
        val now = System.currentTimeMillis()
        db.episodeDao().update(
            current.copy(
                endedAt = now,
                currentSeverity = if (residual) 0.5f else 0f,
                stage = if (residual) "RESIDUAL" else "RESOLVED",
                updatedAt = now
            )
        )
        db.timelineDao().insert(
            TimelineEventEntity(
                id = UUID.randomUUID().toString(),
                episodeId = episodeId,
                occurredAt = now,
                type = "EPISODE_ENDED",
                label = if (residual) "主要疼痛结束，仍有残余感觉" else "完全缓解",
                severity = if (residual) 0.5f else 0f
            )
        )
        // Cancelling comes after both writes, so pending reminders stop only once the episode is
        // recorded as ended.
        scheduler.cancelForEpisode(episodeId)
    }

    suspend fun saveRule(rule: ReminderRuleEntity) {
        db.reminderRuleDao().save(rule)
    }

    /**
     * Each call makes a new random key, so two rules with the same label stay separate, and a null
     * second delay stores a rule with only a first delay. The rule is saved enabled and marked
     * custom.
     */
    suspend fun addCustomRule(label: String, first: Int, second: Int?) {
        db.reminderRuleDao().save(
            ReminderRuleEntity(
                key = "custom_${UUID.randomUUID()}",
                label = label.trim(),
                firstDelayMinutes = first,
                secondDelayMinutes = second,
                enabled = true,
                isCustom = true
            )
        )
    }

    suspend fun deleteCustomRule(key: String) {
        db.reminderRuleDao().deleteCustom(key)
    }

    suspend fun saveMenstrualPeriod(item: MenstrualPeriodEntity) {
        // Both checks throw IllegalArgumentException before the write. An open period with no end
        // date passes, and pain must lie within 0 to 10 inclusive.
        require(item.endedOn == null || item.endedOn >= item.startedOn) { "结束日期不能早于开始日期" }
        require(item.painSeverity == null || item.painSeverity in 0f..10f) { "疼痛程度需要在0到10之间" }
        db.menstrualPeriodDao().insert(item.copy(updatedAt = System.currentTimeMillis()))
    }

    suspend fun deleteMenstrualPeriod(id: String) {
        db.menstrualPeriodDao().deleteById(id)
    }

    /**
     * The format and version written here are the exact values restore requires, and floats are
     * written as doubles. The result is indented by two spaces.
     */
    suspend fun createBackupJson(): String {
        val root = JSONObject()
            .put("format", "body-diary-backup")
            .put("version", 1)
            .put("exportedAt", System.currentTimeMillis())
        val episodes = JSONArray()
        db.episodeDao().allOnce().forEach { item ->
            episodes.put(
                JSONObject()
                    .put("id", item.id)
                    .put("startedAt", item.startedAt)
                    .put("endedAt", item.endedAt ?: JSONObject.NULL)
                    .put("stage", item.stage)
                    .put("currentSeverity", item.currentSeverity.toDouble())
                    .put("maxSeverity", item.maxSeverity.toDouble())
                    .put("note", item.note)
                    .put("updatedAt", item.updatedAt)
            )
        }
        val events = JSONArray()
        db.timelineDao().allOnce().forEach { item ->
            events.put(
                JSONObject()
                    .put("id", item.id)
                    .put("episodeId", item.episodeId)
                    .put("occurredAt", item.occurredAt)
                    .put("type", item.type)
                    .put("label", item.label)
                    .put("severity", item.severity?.toDouble() ?: JSONObject.NULL)
                    .put("note", item.note)
                    .put("source", item.source)
                    .put("aiGenerated", item.aiGenerated)
                    .put("confirmed", item.confirmed)
                    .put("sortOrder", item.sortOrder)
            )
        }
        val rules = JSONArray()
        db.reminderRuleDao().allOnce().forEach { item ->
            rules.put(
                JSONObject()
                    .put("key", item.key)
                    .put("label", item.label)
                    .put("firstDelayMinutes", item.firstDelayMinutes)
                    .put("secondDelayMinutes", item.secondDelayMinutes ?: JSONObject.NULL)
                    .put("enabled", item.enabled)
                    .put("isCustom", item.isCustom)
            )
        }
        val menstrualPeriods = JSONArray()
        db.menstrualPeriodDao().allOnce().forEach { item ->
            menstrualPeriods.put(
                JSONObject()
                    .put("id", item.id)
                    .put("startedOn", item.startedOn)
                    .put("endedOn", item.endedOn ?: JSONObject.NULL)
                    .put("flow", item.flow)
                    .put("painSeverity", item.painSeverity?.toDouble() ?: JSONObject.NULL)
                    .put("symptoms", item.symptoms)
                    .put("note", item.note)
                    .put("source", item.source)
                    .put("aiGenerated", item.aiGenerated)
                    .put("updatedAt", item.updatedAt)
            )
        }
        return root.put("episodes", episodes).put("events", events).put("rules", rules)
            .put("menstrualPeriods", menstrualPeriods).toString(2)
    }

    suspend fun restoreBackupJson(raw: String) {
        // The format and version checks come before the transaction, so a file with the wrong
        // marker or version leaves the stored data untouched.
        val root = JSONObject(raw)
        require(root.optString("format") == "body-diary-backup") { "不是Body Diary备份文件" }
        require(root.optInt("version") == 1) { "暂不支持此备份版本" }
        // Episodes and events must be present, or getJSONArray throws; missing rules or periods
        // restore as empty lists.
        val episodes = root.getJSONArray("episodes")
        val events = root.getJSONArray("events")
        val rules = root.optJSONArray("rules") ?: JSONArray()
        val menstrualPeriods = root.optJSONArray("menstrualPeriods") ?: JSONArray()
        // Any parse failure inside this block rolls back the deletes as well, so a bad backup
        // leaves the existing data in place.
        db.withTransaction {
            // Follow-ups and events, the rows that hold an episode id, are cleared before the
            // episodes themselves.
            db.followUpDao().deleteAll()
            db.timelineDao().deleteAll()
            db.episodeDao().deleteAll()
            db.reminderRuleDao().deleteAll()
            db.menstrualPeriodDao().deleteAll()
            for (index in 0 until episodes.length()) {
                val item = episodes.getJSONObject(index)
                db.episodeDao().insert(
                    HeadacheEpisodeEntity(
                        id = item.getString("id"),
                        startedAt = item.getLong("startedAt"),
                        endedAt = item.optNullableLong("endedAt"),
                        stage = item.getString("stage"),
                        currentSeverity = item.getDouble("currentSeverity").toFloat(),
                        maxSeverity = item.getDouble("maxSeverity").toFloat(),
                        note = item.optString("note"),
                        updatedAt = item.getLong("updatedAt")
                    )
                )
            }
            for (index in 0 until events.length()) {
                val item = events.getJSONObject(index)
                db.timelineDao().insert(
                    TimelineEventEntity(
                        id = item.getString("id"),
                        episodeId = item.getString("episodeId"),
                        occurredAt = item.getLong("occurredAt"),
                        type = item.getString("type"),
                        label = item.getString("label"),
                        severity = item.optNullableDouble("severity")?.toFloat(),
                        note = item.optString("note"),
                        source = item.optString("source", "MANUAL"),
                        aiGenerated = item.optBoolean("aiGenerated"),
                        confirmed = item.optBoolean("confirmed", true),
                        sortOrder = if (item.has("sortOrder")) item.getLong("sortOrder")
                        else item.getLong("occurredAt")
                    )
                )
            }
            for (index in 0 until rules.length()) {
                val item = rules.getJSONObject(index)
                db.reminderRuleDao().save(
                    ReminderRuleEntity(
                        key = item.getString("key"),
                        label = item.getString("label"),
                        firstDelayMinutes = item.getInt("firstDelayMinutes"),
                        secondDelayMinutes = item.optNullableInt("secondDelayMinutes"),
                        enabled = item.optBoolean("enabled", true),
                        isCustom = item.optBoolean("isCustom")
                    )
                )
            }
            for (index in 0 until menstrualPeriods.length()) {
                val item = menstrualPeriods.getJSONObject(index)
                db.menstrualPeriodDao().insert(
                    MenstrualPeriodEntity(
                        id = item.getString("id"),
                        startedOn = item.getLong("startedOn"),
                        endedOn = item.optNullableLong("endedOn"),
                        flow = item.optString("flow", "UNKNOWN"),
                        painSeverity = item.optNullableDouble("painSeverity")?.toFloat(),
                        symptoms = item.optString("symptoms"),
                        note = item.optString("note"),
                        source = item.optString("source", "MANUAL"),
                        aiGenerated = item.optBoolean("aiGenerated"),
                        updatedAt = item.optLong("updatedAt", System.currentTimeMillis())
                    )
                )
            }
            // Runs after the backup's rules are saved, so a default rule the backup lacks still
            // exists after restore.
            db.reminderRuleDao().insertDefaults(RuleKeys.defaults)
        }
    }

    suspend fun importAiDraft(raw: String, selectedIndexes: Set<Int>? = null): Int {
        // The JSON is parsed before the transaction opens, so malformed text throws without
        // starting one. The block of withTransaction has no receiver, so this passed to the helper
        // is the repository itself.
        val episodes = JSONObject(raw).getJSONArray("episodes")
        return db.withTransaction { importAiDraftEpisodes(episodes, selectedIndexes, this) }
    }

    suspend fun importTimelineDraft(episodeId: String, raw: String, selectedIndexes: Set<Int>): Int {
        val events = JSONObject(raw).getJSONArray("events")
        // The episode start is read before the transaction; for an unknown episode the current
        // time stands in as the start passed to the helper.
        val episodeStart = db.episodeDao().find(episodeId)?.startedAt ?: System.currentTimeMillis()
        return db.withTransaction { importTimelineDraftEvents(events, selectedIndexes, this, episodeId, episodeStart) }
    }

    suspend fun importMenstrualDraft(raw: String, selectedIndexes: Set<Int>): Int {
        val periods = JSONObject(raw).getJSONArray("periods")
        return db.withTransaction { importMenstrualDraftPeriods(periods, selectedIndexes, this) }
    }

    companion object {
        fun formatSeverity(value: Float): String =
            if (value % 1f == 0f) value.toInt().toString() else value.toString()
    }
}

/**
 * The text must carry a UTC offset, because OffsetDateTime.parse throws DateTimeParseException
 * when it is absent.
 */
internal fun parseIsoTime(value: String): Long = OffsetDateTime.parse(value).toInstant().toEpochMilli()

/**
 * A missing key or a JSON null gives null; any other value that is not a number makes getLong
 * throw JSONException. The Double and Int versions below behave the same way.
 */
internal fun JSONObject.optNullableLong(key: String): Long? = if (has(key) && !isNull(key)) getLong(key) else null

internal fun JSONObject.optNullableDouble(key: String): Double? = if (has(key) && !isNull(key)) getDouble(key) else null

internal fun JSONObject.optNullableInt(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null
