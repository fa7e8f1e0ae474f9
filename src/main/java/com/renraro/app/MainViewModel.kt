/*
 * Exposes stored records and settings to the UI as StateFlows, and turns UI actions into
 * coroutines on viewModelScope that call the repository, the two settings stores or the AI client.
 * Every flow is shared with stateIn and WhileSubscribed(5000), and it starts from an empty or
 * default value until its first emission. Actions on the current episode read activeEpisode.value
 * at call time and do nothing when it is null. Fallible work reports through a Result callback,
 * and most actions return their Job so callers can join or cancel it. AI calls read aiConfig.value
 * when they run, so they use whatever config has been collected by then.
 */
package com.renraro.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renraro.app.ai.AiProxyConfig
import com.renraro.app.ai.AiSettingsStore
import com.renraro.app.ai.DeepSeekProxyClient
import com.renraro.app.data.RenraRoRepository
import com.renraro.app.data.FeatureSettingsStore
import com.renraro.app.data.HeadacheEpisodeEntity
import com.renraro.app.data.MenstrualPeriodEntity
import com.renraro.app.data.ReminderRuleEntity
import com.renraro.app.data.TimelineEventEntity
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the running Application to be RenraRoApplication; any other Application
     * class makes construction throw ClassCastException.
     */
    internal val repository: RenraRoRepository = (application as RenraRoApplication).repository
    private val aiSettings = AiSettingsStore(application)
    private val featureSettings = FeatureSettingsStore(application)
    internal val aiClient = DeepSeekProxyClient()

    /**
     * Collection starts with the first subscriber and stops 5000 ms after the last one leaves,
     * while the cached value stays readable; before any emission it is null, which the episode
     * actions below treat as no active episode.
     */
    val activeEpisode: StateFlow<HeadacheEpisodeEntity?> = repository.activeEpisode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val episodes: StateFlow<List<HeadacheEpisodeEntity>> = repository.episodes.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val timeline: StateFlow<List<TimelineEventEntity>> = repository.timeline.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val rules: StateFlow<List<ReminderRuleEntity>> = repository.reminderRules.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val menstrualPeriods: StateFlow<List<MenstrualPeriodEntity>> = repository.menstrualPeriods.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val menstrualEnabled: StateFlow<Boolean> = featureSettings.menstrualEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val aiConfig: StateFlow<AiProxyConfig> = aiSettings.config.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AiProxyConfig())

    fun startEpisode(severity: Float, prodrome: Boolean): Job = viewModelScope.launch {
        repository.startEpisode(severity, prodrome)
    }

    fun addPain(severity: Float) {
        // Reads the cached value synchronously; if nothing collects activeEpisode, it may be null
        // or stale, and the call returns without launching anything.
        val episodeId = activeEpisode.value?.id ?: return
        viewModelScope.launch { repository.addPain(episodeId, severity) }
    }

    /**
     * Only the rule's key and label are passed on; a null overrideDelay is forwarded unchanged to
     * the repository.
     */
    fun addIntervention(rule: ReminderRuleEntity, overrideDelay: Int? = null) {
        val episodeId = activeEpisode.value?.id ?: return
        viewModelScope.launch {
            repository.addIntervention(
                episodeId,
                rule.key,
                rule.label,
                overrideDelay
            )
        }
    }

    fun endEpisode(residual: Boolean) {
        val episodeId = activeEpisode.value?.id ?: return
        viewModelScope.launch { repository.endEpisode(episodeId, residual) }
    }

    fun saveRule(rule: ReminderRuleEntity): Job = viewModelScope.launch {
        repository.saveRule(rule)
    }

    fun addCustomRule(label: String, first: Int, second: Int?): Job = viewModelScope.launch {
        repository.addCustomRule(label, first, second)
    }

    fun deleteCustomRule(key: String): Job = viewModelScope.launch {
        repository.deleteCustomRule(key)
    }

    fun addTrigger(label: String) {
        val episodeId = activeEpisode.value?.id ?: return
        viewModelScope.launch { repository.addTrigger(episodeId, label) }
    }

    /**
     * Unlike addTrigger, this takes an explicit episode id, so it does not depend on activeEpisode
     * having emitted.
     */
    fun addTriggerToEpisode(episodeId: String, label: String): Job = viewModelScope.launch {
        repository.addTrigger(episodeId, label)
    }

    fun updateEvent(event: TimelineEventEntity, onComplete: (Result<Unit>) -> Unit = {}): Job = viewModelScope.launch {
        // A refused edit, such as a start after the end, reaches onComplete instead of being thrown.
        onComplete(runCatching { repository.updateEvent(event) })
    }

    fun moveEvent(event: TimelineEventEntity, direction: Int): Job = viewModelScope.launch {
        repository.moveEvent(event, direction)
    }

    fun deleteEvent(event: TimelineEventEntity): Job = viewModelScope.launch {
        repository.deleteEvent(event)
    }

    fun deleteEpisode(id: String): Job = viewModelScope.launch {
        repository.deleteEpisode(id)
    }

    fun updateEpisodeTimes(
        id: String,
        startedAt: Long,
        endedAt: Long?,
        note: String,
        onComplete: (Result<Unit>) -> Unit
    ): Job = viewModelScope.launch {
        onComplete(runCatching {
            repository.updateEpisodeTimes(id, startedAt, endedAt, note)
        })
    }

    fun setMenstrualEnabled(enabled: Boolean): Job = viewModelScope.launch {
        featureSettings.setMenstrualEnabled(enabled)
    }

    fun saveMenstrualPeriod(item: MenstrualPeriodEntity, onComplete: (Result<Unit>) -> Unit = {}): Job = viewModelScope.launch {
        onComplete(runCatching { repository.saveMenstrualPeriod(item) })
    }

    fun deleteMenstrualPeriod(id: String): Job = viewModelScope.launch {
        repository.deleteMenstrualPeriod(id)
    }

    fun createBackup(onReady: (Result<String>) -> Unit): Job = viewModelScope.launch {
        // Success carries the backup JSON text built by the repository; any exception while
        // building it becomes a failure Result.
        onReady(runCatching { repository.createBackupJson() })
    }

    fun restoreBackup(raw: String, onComplete: (Result<Unit>) -> Unit): Job = viewModelScope.launch {
        onComplete(runCatching { repository.restoreBackupJson(raw) })
    }

    fun saveAiConfig(config: AiProxyConfig): Job = viewModelScope.launch {
        aiSettings.save(config)
    }

    fun testAiConnection(onComplete: (Result<String>) -> Unit): Job = viewModelScope.launch {
        // check already returns a Result, so it is handed on without runCatching.
        onComplete(aiClient.check(aiConfig.value))
    }

    fun parseDiaryWithAi(text: String, onComplete: (Result<Pair<String, Int>>) -> Unit): Job = viewModelScope.launch {
        // A successful draft becomes the draft text paired with its episode count; a draft whose
        // "episodes" array has three items yields (draftJson, 3), while invalid JSON or a missing
        // "episodes" key turns into a failure.
        val result = aiClient.parseDiary(aiConfig.value, text).mapCatching { draftJson ->
            val count = JSONObject(draftJson).getJSONArray("episodes").length()
            draftJson to count
        }
        onComplete(result)
    }

    fun importAiDraft(raw: String, selectedIndexes: Set<Int>, onComplete: (Result<Int>) -> Unit): Job = viewModelScope.launch {
        onComplete(runCatching { repository.importAiDraft(raw, selectedIndexes) })
    }

    fun parseTimelineWithAi(
        text: String,
        referenceDate: String,
        onComplete: (Result<String>) -> Unit
    ): Job = viewModelScope.launch {
        onComplete(runCatching {
            val normalized = text.trim()
            // Blank or whitespace-only input fails through require before any AI request;
            // getOrThrow folds an AI failure into the same Result.
            require(normalized.isNotEmpty()) { "请粘贴复诊提醒短信、回复或纯文本备注。" }
            aiClient.parseTimeline(aiConfig.value, normalized, referenceDate).getOrThrow()
        })
    }

    fun parseMenstrualWithAi(
        text: String,
        referenceDate: String,
        onComplete: (Result<String>) -> Unit
    ): Job = viewModelScope.launch {
        onComplete(runCatching {
            val normalized = text.trim()
            // Same guard as the timeline parser: empty input after trimming fails before the AI
            // client is called.
            require(normalized.isNotEmpty()) { "请输入月经记录描述。" }
            aiClient.parseMenstrualDiary(aiConfig.value, normalized, referenceDate).getOrThrow()
        })
    }

    fun importTimelineDraft(
        episodeId: String,
        raw: String,
        selected: Set<Int>,
        onComplete: (Result<Int>) -> Unit
    ): Job = viewModelScope.launch {
        onComplete(runCatching { repository.importTimelineDraft(episodeId, raw, selected) })
    }

    fun importMenstrualDraft(raw: String, selected: Set<Int>, onComplete: (Result<Int>) -> Unit): Job = viewModelScope.launch {
        onComplete(runCatching { repository.importMenstrualDraft(raw, selected) })
    }

    fun analyzeRecords(mode: String, anchorDateText: String, onComplete: (Result<String>) -> Unit): Job = viewModelScope.launch {
        val episodeList = episodes.value
        val zone = ZoneId.systemDefault()
        // Anchor is the last millisecond of the given day; without a valid date, the latest episode start is used.
        val anchorMillis = runCatching {
            LocalDate.parse(anchorDateText)
                .plusDays(1)
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli() - 1
        }.getOrElse {
            episodeList.maxOfOrNull { it.startedAt } ?: System.currentTimeMillis()
        }
        // In the fallback case this is the local day of the latest episode start, or of the
        // current time when there are no episodes.
        val anchorDay = Instant.ofEpochMilli(anchorMillis).atZone(zone).toLocalDate()
        // With the 15th as anchor day, week mode starts at the 9th's midnight, covering seven days
        // through the anchor's last millisecond; any other mode starts at midnight on the first of
        // the anchor's month.
        val start = if (mode == "week") {
            anchorDay.minusDays(6)
        } else {
            YearMonth.from(anchorDay).atDay(1)
        }.atStartOfDay(zone).toInstant().toEpochMilli()
        // The range is inclusive at both ends and tests only the start time, so an episode that
        // starts inside the window is kept even if it ends after anchorMillis.
        val filtered = episodeList.filter { it.startedAt in start..anchorMillis }
        val payload = JSONArray(filtered.map { episode ->
            mapOf(
                "startedAt" to episode.startedAt.iso(zone),
                "endedAt" to episode.endedAt.iso(zone),
                "maxSeverity" to episode.maxSeverity,
                "note" to episode.note,
                "events" to timeline.value.filter { it.episodeId == episode.id }.map {
                    mapOf("at" to it.occurredAt.iso(zone), "type" to it.type, "label" to it.label, "severity" to it.severity)
                }
            )
        }).toString()
        // The AI client's Result goes straight to the caller.
        onComplete(aiClient.analyzeRecords(aiConfig.value, mode, payload))
    }

    /**
     * A null timestamp, such as the endedAt of an ongoing episode, stays null; any other value
     * becomes an ISO-8601 date-time with the zone's offset.
     */
    private fun Long?.iso(zone: ZoneId): String? =
        this?.let { Instant.ofEpochMilli(it).atZone(zone).toOffsetDateTime().toString() }
}
