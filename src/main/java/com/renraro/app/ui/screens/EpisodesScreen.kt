/*
 * Lists recorded headache episodes as cards that expand to show and edit their timeline. It also
 * hosts the dialogs for editing an episode, editing an event, adding a trigger, deleting an
 * episode and AI timeline entry. Each dialog opens when its own nullable state is set to the
 * target item and closes when that state goes back to null. View model callbacks report results
 * either into message or into the dialog's error text. AI entry runs in two steps: the parse
 * dialog sends free text and a reference date, then the returned JSON draft is held with its
 * episode ID and shown in DraftPickDialog for ticking before import.
 */
package com.renraro.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renraro.app.MainViewModel
import com.renraro.app.data.HeadacheEpisodeEntity
import com.renraro.app.data.RenraRoRepository.Companion.formatSeverity
import com.renraro.app.data.TimelineEventEntity
import com.renraro.app.ui.formatDate
import com.renraro.app.ui.eventLine
import com.renraro.app.ui.formatDateTime
import com.renraro.app.ui.formatDuration
import com.renraro.app.ui.stageLabel
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Times are typed and shown with this pattern in the device's zone. Month, day, hour and minute
 * need two digits, so single-digit forms do not parse.
 */
private val inputFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
private fun toInput(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(inputFormat)
/**
 * Returns null instead of throwing for any text that does not match the pattern after trimming;
 * the dialogs use that null to disable their save buttons.
 */
private fun fromInput(text: String): Long? =
    runCatching { LocalDateTime.parse(text.trim(), inputFormat).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull()

@Composable
fun EpisodesScreen(vm: MainViewModel) {
    val episodes by vm.episodes.collectAsState()
    val timeline by vm.timeline.collectAsState()
    val aiConfig by vm.aiConfig.collectAsState()
    // ID of the single expanded card; tapping an open card sets it back to null.
    var openId by remember { mutableStateOf<String?>(null) }
    // Status line under the title for saves, AI parsing and imports. It stays until a later action
    // replaces it.
    var message by remember { mutableStateOf<String?>(null) }
    var editingEpisode by remember { mutableStateOf<HeadacheEpisodeEntity?>(null) }
    var editingEvent by remember { mutableStateOf<TimelineEventEntity?>(null) }
    var triggerFor by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<HeadacheEpisodeEntity?>(null) }
    var aiFor by remember { mutableStateOf<HeadacheEpisodeEntity?>(null) }
    // Holds the episode ID and the raw JSON draft between a successful parse and the import
    // choice.
    var timelineDraft by remember { mutableStateOf<Pair<String, String>?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("发作记录", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        message?.let { Text(it, fontSize = 13.sp) }
        if (episodes.isEmpty()) Text("还没有发作记录。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The episodes flow is newest first.
        episodes.forEach { episode ->
            Card(Modifier.fillMaxWidth().clickable { openId = if (openId == episode.id) null else episode.id }) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(formatDate(episode.startedAt), fontWeight = FontWeight.SemiBold)
                    // An open episode's duration runs to the current time as of this composition,
                    // so it only advances when the screen recomposes.
                    Text("${formatDateTime(episode.startedAt)} — ${episode.endedAt?.let { formatDateTime(it) } ?: "进行中"} · 持续 ${formatDuration(episode.startedAt, episode.endedAt ?: System.currentTimeMillis())}", fontSize = 13.sp)
                    Text("最高 ${formatSeverity(episode.maxSeverity)} 分 · ${stageLabel(episode.stage)}", fontSize = 13.sp)
                    if (episode.note.isNotBlank()) Text(episode.note, fontSize = 13.sp)
                    if (openId == episode.id) {
                        // Events in the order that moveEvent writes.
                        timeline.filter { it.episodeId == episode.id }.sortedBy { it.sortOrder }.forEach { event ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    eventLine(event),
                                    Modifier.weight(1f),
                                    fontSize = 13.sp
                                )
                                // Offsets of -1 and 1 ask the view model to move the event up or
                                // down by one place.
                                TextButton({ vm.moveEvent(event, -1) }) { Text("上移") }
                                TextButton({ vm.moveEvent(event, 1) }) { Text("下移") }
                                TextButton({ editingEvent = event }) { Text("改") }
                                TextButton({ vm.deleteEvent(event) }) { Text("删") }
                            }
                        }
                        FlowRow {
                            TextButton({ editingEpisode = episode }) { Text("编辑") }
                            TextButton({ triggerFor = episode.id }) { Text("添加诱因") }
                            // Disabled until the AI connection is configured.
                            TextButton({ aiFor = episode }, enabled = aiConfig.configured) { Text("AI补录") }
                            TextButton({ deleting = episode }) { Text("删除") }
                        }
                    }
                }
            }
        }
    }
    editingEpisode?.let { episode ->
        var start by remember(episode.id) { mutableStateOf(toInput(episode.startedAt)) }
        var end by remember(episode.id) { mutableStateOf(episode.endedAt?.let { toInput(it) }.orEmpty()) }
        var note by remember(episode.id) { mutableStateOf(episode.note) }
        var error by remember(episode.id) { mutableStateOf<String?>(null) }
        val startMillis = fromInput(start)
        // A blank end keeps the episode open.
        val endMillis = if (end.isBlank()) null else fromInput(end)
        AlertDialog(
            onDismissRequest = { editingEpisode = null },
            confirmButton = {
                Button({
                    // Save is enabled only when startMillis parsed and the end is blank or parsed,
                    // so the !! holds whenever this runs. On failure the dialog stays open and
                    // shows the error.
                    vm.updateEpisodeTimes(episode.id, startMillis!!, endMillis, note) { result ->
                        result.onSuccess { editingEpisode = null; message = "已保存" }.onFailure { error = it.message }
                    }
                }, enabled = startMillis != null && (end.isBlank() || endMillis != null)) { Text("保存") }
            },
            dismissButton = { TextButton({ editingEpisode = null }) { Text("取消") } },
            title = { Text("编辑这次发作") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(start, { start = it }, label = { Text("开始 yyyy-MM-dd HH:mm") }, singleLine = true)
                    OutlinedTextField(end, { end = it }, label = { Text("结束（空为进行中）") }, singleLine = true)
                    // The note is capped at 500 characters as it is typed.
                    OutlinedTextField(note, { note = it.take(500) }, label = { Text("备注") })
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
    editingEvent?.let { event ->
        var time by remember(event.id) { mutableStateOf(toInput(event.occurredAt)) }
        var label by remember(event.id) { mutableStateOf(event.label) }
        // An existing severity is shown through formatSeverity; a missing one appears as an empty
        // field.
        var severity by remember(event.id) { mutableStateOf(event.severity?.let { formatSeverity(it) }.orEmpty()) }
        var error by remember(event.id) { mutableStateOf<String?>(null) }
        val millis = fromInput(time)
        // A blank severity clears it; anything else must be a number from 0 to 10.
        val value = severity.toFloatOrNull()?.takeIf { it in 0f..10f }
        // Worked example: "7.5" gives 7.5 and can be saved. "11" or "abc" gives null with a
        // non-blank field, so save stays disabled. An empty field saves a null severity.
        AlertDialog(
            onDismissRequest = { editingEvent = null },
            confirmButton = {
                Button({
                    // The copy keeps every other field of the event. The label is trimmed here,
                    // and isNotBlank already rules out an all-space label.
                    vm.updateEvent(event.copy(occurredAt = millis!!, label = label.trim(), severity = value)) { result ->
                        result.onSuccess { editingEvent = null }.onFailure { error = it.message }
                    }
                }, enabled = millis != null && label.isNotBlank() && (severity.isBlank() || value != null)) { Text("保存") }
            },
            dismissButton = { TextButton({ editingEvent = null }) { Text("取消") } },
            title = { Text("编辑事件") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(time, { time = it }, label = { Text("时间 yyyy-MM-dd HH:mm") }, singleLine = true)
                    OutlinedTextField(label, { label = it.take(100) }, label = { Text("内容") }, singleLine = true)
                    // Four characters are enough for values such as 10 or 7.5.
                    OutlinedTextField(severity, { severity = it.take(4) }, label = { Text("疼痛 0-10（可空）") }, singleLine = true)
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
    // The dialog closes at once, without waiting for the view model to add the trigger.
    triggerFor?.let { episodeId ->
        var label by remember(episodeId) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { triggerFor = null },
            confirmButton = { Button({ vm.addTriggerToEpisode(episodeId, label); triggerFor = null }, enabled = label.isNotBlank()) { Text("添加") } },
            dismissButton = { TextButton({ triggerFor = null }) { Text("取消") } },
            title = { Text("添加诱因") },
            text = { OutlinedTextField(label, { label = it.take(50) }, label = { Text("诱因") }, singleLine = true) }
        )
    }
    // Confirming also clears openId, so no card stays expanded for the removed episode.
    deleting?.let { episode ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = { Button({ vm.deleteEpisode(episode.id); deleting = null; openId = null }) { Text("确认删除") } },
            dismissButton = { TextButton({ deleting = null }) { Text("取消") } },
            title = { Text("删除这次发作？") },
            text = { Text("它的时间线会一并删除，且无法恢复。") }
        )
    }
    aiFor?.let { episode ->
        var text by remember(episode.id) { mutableStateOf("") }
        // Defaults to the episode's local start date in ISO form, which is exactly ten characters
        // and so fits the take(10) cap below.
        var reference by remember(episode.id) { mutableStateOf(Instant.ofEpochMilli(episode.startedAt).atZone(ZoneId.systemDefault()).toLocalDate().toString()) }
        AlertDialog(
            onDismissRequest = { aiFor = null },
            confirmButton = {
                Button({
                    // The dialog closes before parsing starts, and progress and errors show
                    // through message. On success the draft is stored with this episode's ID,
                    // which opens the picker.
                    aiFor = null
                    message = "正在解析…"
                    vm.parseTimelineWithAi(text, reference) { result ->
                        result.onSuccess { timelineDraft = episode.id to it; message = "草稿已生成，请逐条确认" }
                            .onFailure { message = "解析失败：${it.message}" }
                    }
                }) { Text("解析") }
            },
            dismissButton = { TextButton({ aiFor = null }) { Text("取消") } },
            title = { Text("AI补录时间线") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(reference, { reference = it.take(10) }, label = { Text("基准日期") }, singleLine = true)
                    OutlinedTextField(text, { text = it.take(20_000) }, label = { Text("复诊提醒短信、回复或备注") }, minLines = 4)
                }
            }
        )
    }
    timelineDraft?.let { (episodeId, raw) ->
        val candidates = remember(raw) {
            val events = JSONObject(raw).getJSONArray("events")
            // Each candidate's index is its position in that array, and these positions are what
            // importTimelineDraft receives back in selected.
            List(events.length()) { index ->
                val item = events.getJSONObject(index)
                // occurredAt needs an offset for OffsetDateTime. A missing or unparsable value
                // shows a placeholder instead of failing the row.
                val time = item.optString("occurredAt").let { runCatching { formatDateTime(OffsetDateTime.parse(it).toInstant().toEpochMilli()) }.getOrDefault("时间待确认") }
                // Severity appears only when the key is present and not JSON null.
                val severity = if (item.has("severity") && !item.isNull("severity")) "${formatSeverity(item.getDouble("severity").toFloat())} 分" else ""
                // Worked example: a type with no severity and a blank sourceText gives a detail of
                // just the type, because blanks are filtered out before joining with " · ". When
                // uncertain is absent, optBoolean yields false.
                TimelineCandidate(
                    index,
                    "$time ${item.optString("label")}",
                    listOf(item.optString("type"), severity, item.optString("sourceText")).filter { it.isNotBlank() }.joinToString(" · "),
                    item.optBoolean("uncertain")
                )
            }
        }
        // Entries whose date had to be assumed start unticked.
        DraftPickDialog(
            "确认补录事件",
            candidates.map { Triple(it.index, it.title + if (it.uncertain) "（待确认）" else "", it.detail) },
            candidates.filter { !it.uncertain }.map { it.index }.toSet(),
            { timelineDraft = null }
        ) { selected ->
            timelineDraft = null
            // The draft is cleared before the import starts. On success, the result message
            // reports the returned count.
            vm.importTimelineDraft(episodeId, raw, selected) { result ->
                message = result.fold({ "已导入 $it 条事件" }, { "导入失败：${it.message}" })
            }
        }
    }
}
