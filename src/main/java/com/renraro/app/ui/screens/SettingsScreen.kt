/*
 * Builds the settings page: backup export and restore through system document pickers, AI
 * connection details, AI import of old diary files, the menstrual toggle, reminder rules and the
 * update notice. The top sections come from SettingsColumnContent, which receives the launchers
 * and several MutableState holders so it can open pickers and set messages. This screen owns the
 * picker callbacks and the dialogs those holders open. A diary import goes from file text to the
 * view model's AI parse, then to a DraftPickDialog over the returned episodes, then to
 * importAiDraft with the ticked indexes.
 */
package com.renraro.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renraro.app.BuildConfig
import com.renraro.app.MainViewModel
import com.renraro.app.ai.AiProxyConfig
import com.renraro.app.data.RenraRoRepository.Companion.formatSeverity
import com.renraro.app.data.ReminderRuleEntity
import com.renraro.app.update.AppUpdateInfo
import com.renraro.app.update.AppUpdateManager
import org.json.JSONObject

@Composable
fun SettingsScreen(vm: MainViewModel) {
    val context = LocalContext.current
    // Kept as MutableState objects rather than delegated values so they can be handed to
    // SettingsColumnContent and changed there.
    val backupPayload = remember { mutableStateOf("") }
    val backupMessage = remember { mutableStateOf<String?>(null) }
    val aiConfig = vm.aiConfig.collectAsState()
    val showAiConnection = remember { mutableStateOf(false) }
    val aiMessage = remember { mutableStateOf<String?>(null) }
    val rules by vm.rules.collectAsState()
    val menstrualEnabled by vm.menstrualEnabled.collectAsState()
    var diaryDraft by remember { mutableStateOf<String?>(null) }
    var update by remember { mutableStateOf<AppUpdateInfo?>(null) }
    // Runs once when the screen enters composition. A failed check leaves update null and the
    // update section hidden.
    LaunchedEffect(Unit) { AppUpdateManager.check().onSuccess { update = it } }
    // Reads the whole document as UTF-8. Every caller runs it inside runCatching, so a null stream
    // or read error becomes a failure message.
    fun readText(uri: Uri) = context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
    // uri is null when the user backs out of the picker, and then no message is set.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) backupMessage.value = runCatching {
            // Writes whatever backupPayload holds at the moment the picker returns.
            context.contentResolver.openOutputStream(uri)!!.use { it.write(backupPayload.value.toByteArray(Charsets.UTF_8)) }
        }.fold({ "备份已导出" }, { "导出失败：${it.message}" })
    }
    // A read error and a restore error reach the same failure prefix by separate paths.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runCatching { readText(uri) }
            .onSuccess { raw -> vm.restoreBackup(raw) { result -> backupMessage.value = result.fold({ "已恢复" }, { "恢复失败：${it.message}" }) } }
            .onFailure { backupMessage.value = "恢复失败：${it.message}" }
    }
    val legacyDiaryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runCatching { readText(uri) }
            .onSuccess { text ->
                aiMessage.value = "正在解析历史日记…"
                // The result pair is the draft JSON and its episode count. Storing the draft opens
                // the picker dialog below.
                vm.parseDiaryWithAi(text) { result ->
                    result.onSuccess { (draft, count) -> diaryDraft = draft; aiMessage.value = "解析出 $count 次发作，请确认" }
                        .onFailure { aiMessage.value = "解析失败：${it.message}" }
                }
            }
            .onFailure { aiMessage.value = "读取失败：${it.message}" }
    }
    // The returned content is invoked with this column's scope, so its items sit in the same
    // scrolling column, above the sections added here.
    val content = SettingsColumnContent(legacyDiaryLauncher, vm, exportLauncher, importLauncher, backupPayload, backupMessage, aiConfig, showAiConnection, aiMessage)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        content(this)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("生理期记录", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Switch(menstrualEnabled, { vm.setMenstrualEnabled(it) })
            }
            HorizontalDivider()
            Text("提醒规则", fontWeight = FontWeight.SemiBold)
            rules.forEach { RuleRow(it, vm) }
            NewRule(vm)
            HorizontalDivider()
            Text("当前版本 ${BuildConfig.VERSION_NAME}", fontSize = 13.sp)
            // Shown only after a successful check returned an update. The button hands the
            // download URL to whichever app handles ACTION_VIEW.
            update?.let { info ->
                Text("新版本 ${info.versionName}", fontWeight = FontWeight.SemiBold)
                Text(info.notes, fontSize = 13.sp)
                Button({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))) }) { Text("下载") }
            }
        }
    }
    if (showAiConnection.value) {
        // Created inside the if block, so closing the dialog drops unsaved edits and reopening
        // starts from the saved config.
        var url by remember { mutableStateOf(aiConfig.value.url) }
        var token by remember { mutableStateOf(aiConfig.value.token) }
        // Saving also clears aiMessage, so an earlier AI status does not linger.
        AlertDialog(
            onDismissRequest = { showAiConnection.value = false },
            confirmButton = { Button({ vm.saveAiConfig(AiProxyConfig(url, token)); aiMessage.value = null; showAiConnection.value = false }) { Text("保存") } },
            dismissButton = { TextButton({ showAiConnection.value = false }) { Text("取消") } },
            title = { Text("连接DeepSeek") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(url, { url = it }, label = { Text("代理地址") }, singleLine = true)
                    OutlinedTextField(token, { token = it }, label = { Text("访问令牌") }, singleLine = true)
                }
            }
        )
    }
    diaryDraft?.let { draft ->
        val candidates = remember(draft) {
            // The draft is expected to be an object holding an episodes array. Each index is the
            // array position passed back to importAiDraft.
            val episodes = JSONObject(draft).getJSONArray("episodes")
            List(episodes.length()) { index ->
                val item = episodes.getJSONObject(index)
                // An endedAt that is blank, or is the text null that optString returns for a JSON
                // null, is shown as unfinished.
                val end = item.optString("endedAt").takeIf { it.isNotBlank() && it != "null" } ?: "未结束"
                AiDraftCandidate(
                    index,
                    "${item.optString("startedAt")} — $end",
                    listOfNotNull(
                        if (item.has("maxSeverity")) "最高 ${formatSeverity(item.getDouble("maxSeverity").toFloat())} 分" else null,
                        item.optString("note").takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                )
            }
        }
        // Unlike the timeline picker, this one starts with every diary episode ticked.
        DraftPickDialog("确认导入的发作", candidates.map { Triple(it.index, it.title, it.detail) }, candidates.map { it.index }.toSet(), { diaryDraft = null }) { selected ->
            diaryDraft = null
            vm.importAiDraft(draft, selected) { result -> aiMessage.value = result.fold({ "已导入 $it 次发作" }, { "导入失败：${it.message}" }) }
        }
    }
}

@Composable
private fun RuleRow(rule: ReminderRuleEntity, vm: MainViewModel) {
    // Keyed on the rule key, so the fields reload only when a different rule occupies this row.
    var first by remember(rule.key) { mutableStateOf(rule.firstDelayMinutes.toString()) }
    var second by remember(rule.key) { mutableStateOf(rule.secondDelayMinutes?.toString().orEmpty()) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(rule.label, Modifier.weight(1f))
            // Only custom rules offer deletion.
            if (rule.isCustom) TextButton({ vm.deleteCustomRule(rule.key) }) { Text("删除") }
            // A disabled rule makes scheduleForRule return before scheduling anything for it.
            Switch(rule.enabled, { vm.saveRule(rule.copy(enabled = it)) })
        }
        // Each valid change is saved at once; a blank second delay ends the chain after the first.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input keeps up to four digits, so delays reach at most 9999 minutes. A blank first
            // field is simply not saved, which leaves the stored first delay unchanged.
            OutlinedTextField(first, { value ->
                first = value.filter { it.isDigit() }.take(4)
                first.toIntOrNull()?.let { vm.saveRule(rule.copy(firstDelayMinutes = it)) }
            }, Modifier.weight(1f), label = { Text("首次（分钟）") }, singleLine = true)
            // With the second delay null, scheduleForRule returns without scheduling index 1.
            OutlinedTextField(second, { value ->
                second = value.filter { it.isDigit() }.take(4)
                vm.saveRule(rule.copy(secondDelayMinutes = second.toIntOrNull()))
            }, Modifier.weight(1f), label = { Text("再次（分钟）") }, singleLine = true)
        }
    }
}

@Composable
private fun NewRule(vm: MainViewModel) {
    var label by remember { mutableStateOf("") }
    var first by remember { mutableStateOf("") }
    var second by remember { mutableStateOf("") }
    Text("自定义提醒", fontSize = 13.sp)
    OutlinedTextField(label, { label = it.take(20) }, label = { Text("名称") }, singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(first, { value -> first = value.filter { it.isDigit() }.take(4) }, Modifier.weight(1f), label = { Text("首次（分钟）") }, singleLine = true)
        OutlinedTextField(second, { value -> second = value.filter { it.isDigit() }.take(4) }, Modifier.weight(1f), label = { Text("再次（可空）") }, singleLine = true)
    }
    // Enabled only when the label is non-blank and first parses, so first.toInt() holds. The
    // fields are cleared at once, without waiting for the rule to be added.
    Button({
        vm.addCustomRule(label, first.toInt(), second.toIntOrNull())
        label = ""; first = ""; second = ""
    }, enabled = label.isNotBlank() && first.toIntOrNull() != null) { Text("添加自定义提醒") }
}
