/*
 * A Compose screen for keeping menstrual period records: it lists saved periods with summary
 * statistics, edits one record in a dialog, and turns free text into a JSON draft through the view
 * model's AI call before import. MenstrualScreen collects the period list and AI config from
 * MainViewModel and holds the flags that open each dialog. The editor builds a
 * MenstrualPeriodEntity and passes it to saveMenstrualPeriod. The AI dialog's text and reference
 * date go to parseMenstrualWithAi, and the returned raw string opens MenstrualDraftDialog. Its
 * chosen indices go to importMenstrualDraft, and each outcome is written to one shared status
 * message.
 */
package com.renraro.app.ui.screens

import android.app.DatePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renraro.app.MainViewModel
import com.renraro.app.ai.AiProxyConfig
import com.renraro.app.data.MenstrualCycleStats
import com.renraro.app.data.MenstrualFlow
import com.renraro.app.data.MenstrualPeriodEntity
import com.renraro.app.data.calculateMenstrualStats
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONObject

@Composable
fun MenstrualScreen(vm: MainViewModel, onBack: () -> Unit) {
    val periods by vm.menstrualPeriods.collectAsState()
    val aiConfig by vm.aiConfig.collectAsState()
    // Null means the editor opens blank for a new record, and an entity means the editor edits
    // that record; the add button clears it before opening.
    var editing by remember { mutableStateOf<MenstrualPeriodEntity?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    var showAiInput by remember { mutableStateOf(false) }
    var aiDraft by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Recomputed from the whole list on every recomposition, so the summary follows each change
    // the view model emits.
    val stats = calculateMenstrualStats(periods)
    // Whatever the view model puts first in the list is shown as the latest period, so the summary
    // depends on that list's order.
    val current = periods.firstOrNull()
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { MenstrualHeader(onBack) }
        item { MenstrualSummary(current, stats) }
        item { MenstrualActions(editing, { editing = null; showEditor = true }, aiConfig, { showAiInput = true }, message) }
        // Rows are keyed by record id, so a row keeps its identity when records are added or
        // removed above it.
        if (periods.isEmpty()) item { MenstrualEmptyHint() } else items(periods.size, key = { periods[it].id }) { index ->
            MenstrualPeriodRow(periods, index, { editing = it }, { showEditor = true })
        }
        item { MenstrualFooter() }
    }
    // The editor closes only on a successful save, so a failed save keeps it open with the error
    // message. The delete callback exists only when a record is being edited, so new records get
    // no delete button. Delete closes the dialog at once, without waiting for a result.
    if (showEditor) MenstrualEditorDialog(editing, { showEditor = false }, { period -> vm.saveMenstrualPeriod(period) { result -> message = result.exceptionOrNull()?.let { "保存失败：${it.message}" } ?: "记录已保存"; if (result.isSuccess) showEditor = false } }, editing?.let { item -> { vm.deleteMenstrualPeriod(item.id); showEditor = false; message = "记录已删除" } })
    // The input dialog closes before parsing starts; on success the raw draft string is stored in
    // aiDraft, and that opens the draft dialog.
    if (showAiInput) MenstrualAiInputDialog({ showAiInput = false }) { text, reference -> showAiInput = false; message = "正在生成生理期草稿…"; vm.parseMenstrualWithAi(text, reference) { result -> result.onSuccess { aiDraft = it; message = "草稿已生成，请逐条确认" }.onFailure { error -> message = "解析失败：${error.message}" } } }
    // The draft is cleared as soon as import is requested, and the message changes later when the
    // callback reports the imported count or the error.
    aiDraft?.let { draft -> MenstrualDraftDialog(draft, { aiDraft = null }) { selected -> vm.importMenstrualDraft(draft, selected) { result -> message = result.exceptionOrNull()?.let { "导入失败：${it.message}" } ?: "已导入 ${result.getOrNull()} 条生理期记录" }; aiDraft = null } }
}
@Composable
private fun MenstrualEditorDialog(initial: MenstrualPeriodEntity?, onDismiss: () -> Unit, onSave: (MenstrualPeriodEntity) -> Unit, onDelete: (() -> Unit)?) {
    // State is keyed on the record id, so opening a different record resets every field; a new
    // record starts on today with no end date.
    var startedOn by remember(initial?.id) { mutableStateOf(initial?.let { LocalDate.ofEpochDay(it.startedOn) } ?: LocalDate.now()) }
    var endedOn by remember(initial?.id) { mutableStateOf(initial?.endedOn?.let { LocalDate.ofEpochDay(it) }) }
    var flow by remember(initial?.id) { mutableStateOf(initial?.flow ?: "UNKNOWN") }
    // Pain is held as text; formatNumber turns a stored 3.0 into "3" so whole numbers show without
    // a decimal.
    var pain by remember(initial?.id) { mutableStateOf(initial?.painSeverity?.let { formatNumber(it) }.orEmpty()) }
    var symptoms by remember(initial?.id) { mutableStateOf(initial?.symptoms.orEmpty()) }
    var note by remember(initial?.id) { mutableStateOf(initial?.note.orEmpty()) }
    var confirmDelete by remember { mutableStateOf(false) }
    // A null end means the period is still going. An end equal to the start is allowed, but an end
    // one day before the start turns valid off, which disables Save and shows the error text.
    val valid = endedOn == null || !endedOn!!.isBefore(startedOn)
    // Save reuses the existing id or makes a random UUID, and keeps the record's source and AI
    // flag, or uses MANUAL and false for a new one. Pain is parsed and clamped to 0..10, so "12"
    // is saved as 10 and unparsable text such as "." as null.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { Button(enabled = valid, onClick = { onSave(MenstrualPeriodEntity(id = initial?.id ?: UUID.randomUUID().toString(), startedOn = startedOn.toEpochDay(), endedOn = endedOn?.toEpochDay(), flow = flow, painSeverity = pain.toFloatOrNull()?.coerceIn(0f, 10f), symptoms = symptoms.trim(), note = note.trim(), source = initial?.source ?: "MANUAL", aiGenerated = initial?.aiGenerated ?: false, updatedAt = initial?.updatedAt ?: System.currentTimeMillis())) }) { MenstrualSaveLabel() } }, dismissButton = { Row { if (onDelete != null) TextButton({ confirmDelete = true }) { MenstrualDeleteLabel() }; TextButton(onDismiss) { MenstrualCancelLabel() } } }, title = { Text(if (initial == null) "记录生理期" else "编辑生理期") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Moving the start past the current end pulls the end up to the new start, so the pair
            // stays valid. Picking an end before the start is still accepted and only disables
            // saving.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { DateButton("开始", startedOn, Modifier.weight(1f)) { startedOn = it; if (endedOn?.isBefore(it) == true) endedOn = it }; DateButton("结束", endedOn, Modifier.weight(1f)) { endedOn = it } }
            // Clearing the end date marks the period as ongoing.
            TextButton({ endedOn = null }) { MenstrualClearEndLabel(endedOn) }
            Text("流量", fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { MenstrualFlowChips(flow) { flow = it } }
            // Only digits and dots are kept, up to four characters; text with two dots such as
            // "1.2." fails toFloatOrNull and is saved as no pain value.
            OutlinedTextField(pain, { pain = it.filter { c -> c.isDigit() || c == '.' }.take(4) }, label = { MenstrualPainLabel() }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedTextField(symptoms, { symptoms = it.take(100) }, label = { MenstrualSymptomsLabel() })
            OutlinedTextField(note, { note = it.take(500) }, label = { MenstrualNoteLabel() }, minLines = 2)
            if (!valid) Text("结束日期不能早于开始日期", color = MaterialTheme.colorScheme.error)
        }
    })
    // A second dialog stacked over the editor; only its confirm button calls onDelete.
    if (confirmDelete) AlertDialog(onDismissRequest = { confirmDelete = false }, confirmButton = { Button({ confirmDelete = false; onDelete?.invoke() }) { MenstrualConfirmLabel() } }, dismissButton = { TextButton({ confirmDelete = false }) { MenstrualCancelLabel() } }, title = { MenstrualDeleteTitle() }, text = { MenstrualDeleteText() })
}
/**
 * A null date opens the picker on today but still shows as not filled until a day is picked.
 */
@Composable private fun DateButton(label: String, date: LocalDate?, modifier: Modifier = Modifier, onDate: (LocalDate) -> Unit) {
    val context = LocalContext.current
    val initial = date ?: LocalDate.now()
    // DatePickerDialog counts months from 0, hence the minus one going in and the plus one coming
    // back.
    OutlinedButton({ DatePickerDialog(context, { _, y, m, d -> onDate(LocalDate.of(y, m + 1, d)) }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show() }, modifier) { Text("$label\n${date?.format(DateTimeFormatter.ofPattern("M月d日")) ?: "未填写"}") }
}
@Composable
private fun MenstrualAiInputDialog(onDismiss: () -> Unit, onParse: (String, String) -> Unit) {
    var text by remember { mutableStateOf("") }
    // The reference defaults to today in ISO form, and the ten-character cap matches the length of
    // yyyy-MM-dd.
    var reference by remember { mutableStateOf(LocalDate.now().toString()) }
    // LocalDate.parse accepts only ISO dates such as 2024-03-05, so a value like 2024/3/5 disables
    // the parse button.
    val validReference = runCatching { LocalDate.parse(reference) }.isSuccess
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { Button(enabled = text.isNotBlank() && validReference, onClick = { onParse(text, reference) }) { MenstrualParseLabel() } }, dismissButton = { TextButton(onDismiss) { MenstrualCancelLabel() } }, title = { MenstrualAiTitle() }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("未写年份的日期将使用基准日期所在年份，并在草稿中标记确认。", fontSize = 13.sp); OutlinedTextField(reference, { reference = it.take(10) }, label = { MenstrualReferenceLabel() }, singleLine = true); OutlinedTextField(text, { text = it.take(20_000) }, label = { MenstrualTextLabel() }, minLines = 6) } })
}
@Composable
private fun MenstrualDraftDialog(raw: String, onDismiss: () -> Unit, onImport: (Set<Int>) -> Unit) {
    // The raw string must be a JSON object holding a periods array; JSONObject and getJSONArray
    // throw otherwise.
    val root = remember(raw) { JSONObject(raw) }
    // optString yields an empty string for a missing key and the text "null" for a JSON null, so
    // both count as no date. A candidate with no start date is marked uncertain even if its
    // uncertainDate flag is false.
    val candidates = remember(raw) { val json = root.getJSONArray("periods"); List(json.length()) { index -> val item = json.getJSONObject(index); val start = item.optString("startedOn").takeIf { it.isNotBlank() && it != "null" } ?: "日期待确认"; val end = item.optString("endedOn").takeIf { it.isNotBlank() && it != "null" }; MenstrualCandidate(index, if (end == null) start else "$start 至 $end", listOf(flowLabel(item.optString("flow")), item.optString("note")).filter { it.isNotBlank() }.joinToString(" · "), item.optBoolean("uncertainDate") || start == "日期待确认") } }
    // Certain candidates start out selected and uncertain ones do not, so with three candidates of
    // which index 1 is uncertain, the set starts as {0, 2}.
    var selected by remember(raw) { mutableStateOf(candidates.filter { !it.uncertain }.map { it.index }.toSet()) }
    // Import stays disabled while nothing is selected. Any uncertainties strings from the draft
    // are joined into one line in the error colour above the list.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { Button(enabled = selected.isNotEmpty(), onClick = { onImport(selected) }) { MenstrualImportLabel() } }, dismissButton = { TextButton(onDismiss) { MenstrualCancelLabel() } }, title = { MenstrualDraftTitle() }, text = { Column(Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { val uncertainties = root.optJSONArray("uncertainties"); if (uncertainties != null && uncertainties.length() > 0) { Text("需确认：${(0 until uncertainties.length()).joinToString { uncertainties.optString(it) }}", color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }; LazyColumn(verticalArrangement = Arrangement.spacedBy(7.dp)) { items(candidates.size, key = { candidates[it].index }) { MenstrualCandidateRow(candidates, it, selected) { updated -> selected = updated } } } } })
}
private val menstrualDateFormat = DateTimeFormatter.ofPattern("yyyy年M月d日")
/**
 * A record with no end date reads as still in progress.
 */
private fun periodRange(item: MenstrualPeriodEntity): String = buildString { append(formatMenstrualDate(item.startedOn)); item.endedOn?.let { append(" — "); append(formatMenstrualDate(it)) } ?: append(" — 进行中") }
private fun formatMenstrualDate(epochDay: Long): String = LocalDate.ofEpochDay(epochDay).format(menstrualDateFormat)
/**
 * Any value other than the four listed, including an empty one, shows as not recorded.
 */
private fun flowLabel(value: String): String = when (value) { "LIGHT" -> "少"; "MEDIUM" -> "中"; "HEAVY" -> "多"; "MIXED" -> "有变化"; else -> "未记录" }
/**
 * Whole values drop the decimal, so 4.0 prints as "4", while 2.5 keeps its form.
 */
private fun formatNumber(value: Float): String = if (value % 1f == 0f) value.toInt().toString() else value.toString()

@Composable private fun MenstrualHeader(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) { TextButton(onBack) { Text("← 返回") }; Text("生理期记录", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
}
@Composable private fun MenstrualSummary(current: MenstrualPeriodEntity?, stats: MenstrualCycleStats) {
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(current?.let { "最近一次：${periodRange(it)}" } ?: "还没有记录", fontWeight = FontWeight.SemiBold)
        Text("平均周期：${stats.averageCycleDays?.let { "$it 天" } ?: "—"} · 平均经期：${stats.averageDurationDays?.let { "$it 天" } ?: "—"}")
        Text("周期样本：${stats.cycleSampleCount} 个 · 预计下次开始：${stats.estimatedNextStart?.let { formatMenstrualDate(it) } ?: "—"}")
    } }
}
@Composable private fun MenstrualActions(editing: MenstrualPeriodEntity?, onAdd: () -> Unit, aiConfig: AiProxyConfig, onAi: () -> Unit, message: String?) {
    // The AI button is enabled only while the AI config reports configured.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button(onAdd) { Text("记录生理期") }; OutlinedButton(onAi, enabled = aiConfig.configured) { Text("AI整理") } }
    message?.let { Text(it, fontSize = 13.sp) }
}
@Composable private fun MenstrualEmptyHint() { Text("还没有生理期记录，点「记录生理期」添加。", color = MaterialTheme.colorScheme.onSurfaceVariant) }
@Composable private fun MenstrualPeriodRow(periods: List<MenstrualPeriodEntity>, index: Int, onEdit: (MenstrualPeriodEntity) -> Unit, onOpen: () -> Unit) {
    val item = periods[index]
    // The clicked record is stored as the editing target before the editor flag is set, so the
    // dialog opens already filled.
    Card(Modifier.fillMaxWidth().clickable { onEdit(item); onOpen() }) { Column(Modifier.padding(12.dp)) {
        Text(periodRange(item), fontWeight = FontWeight.SemiBold)
        // Blank parts are dropped, so a row with no pain or symptoms shows only the flow text.
        Text(listOf("流量：${flowLabel(item.flow)}", item.painSeverity?.let { "疼痛 ${formatNumber(it)}" }.orEmpty(), item.symptoms).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 13.sp)
    } }
}
@Composable private fun MenstrualFooter() { Text("统计只计入15到60天之间的周期。", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
/**
 * Each MenstrualFlow entry's name is both the value stored and the value compared, so a chip is
 * highlighted only when the current flow string matches an entry name exactly.
 */
@Composable private fun MenstrualFlowChips(flow: String, onFlow: (String) -> Unit) { MenstrualFlow.entries.forEach { FilterChip(flow == it.name, { onFlow(it.name) }, { Text(flowLabel(it.name)) }) } }
@Composable private fun MenstrualCandidateRow(candidates: List<MenstrualCandidate>, index: Int, selected: Set<Int>, onChange: (Set<Int>) -> Unit) {
    val item = candidates[index]
    // Checking adds the candidate's JSON array index to the set and unchecking removes it;
    // uncertain candidates get a marker appended to the title.
    DraftRow(item.index in selected, item.title + if (item.uncertain) "（待确认）" else "", item.detail) { onChange(if (it) selected + item.index else selected - item.index) }
}
@Composable private fun MenstrualSaveLabel() = Text("保存")
@Composable private fun MenstrualDeleteLabel() = Text("删除")
@Composable private fun MenstrualCancelLabel() = Text("取消")
/**
 * The label shows whether an end date is currently set.
 */
@Composable private fun MenstrualClearEndLabel(endedOn: LocalDate?) = Text(if (endedOn == null) "尚未结束" else "清除结束日期（仍在进行）")
@Composable private fun MenstrualPainLabel() = Text("疼痛程度 0-10")
@Composable private fun MenstrualSymptomsLabel() = Text("症状")
@Composable private fun MenstrualNoteLabel() = Text("备注")
@Composable private fun MenstrualConfirmLabel() = Text("确认删除")
@Composable private fun MenstrualDeleteTitle() = Text("删除这条记录？")
@Composable private fun MenstrualDeleteText() = Text("删除后无法恢复。")
@Composable private fun MenstrualParseLabel() = Text("解析")
@Composable private fun MenstrualAiTitle() = Text("AI整理生理期记录")
@Composable private fun MenstrualReferenceLabel() = Text("基准日期")
@Composable private fun MenstrualTextLabel() = Text("记录描述")
@Composable private fun MenstrualImportLabel() = Text("导入所选")
@Composable private fun MenstrualDraftTitle() = Text("确认生理期草稿")
