/*
 * Builds the settings column with three groups: backup export and import, AI connection status and
 * actions, and a legacy diary import. Every action either calls into the view model or launches a
 * caller-supplied activity-result launcher. Results come back through shared Compose state objects
 * that this code both writes and displays. Because the state is read during composition, writing
 * it triggers recomposition and refreshes the column.
 */
package com.renraro.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renraro.app.MainViewModel
import com.renraro.app.ai.AiProxyConfig

/**
 * All launchers and state holders come from the caller and are shared with it, so writes made here
 * are visible to any other code that reads the same objects.
 */
internal class SettingsColumnContent(
    private val legacyDiaryLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val vm: MainViewModel,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val backupPayload: MutableState<String>,
    private val backupMessage: MutableState<String?>,
    private val aiConfig: State<AiProxyConfig>,
    private val showAiConnection: MutableState<Boolean>,
    private val aiMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(16.dp)) {
            Text("本地优先", fontWeight = FontWeight.SemiBold)
            Text("记录保存在手机私有数据库；系统云备份默认关闭。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The backup text is stored in backupPayload before the save picker opens with its
                // suggested file name. That way the payload already exists when a destination is
                // chosen. On failure nothing is launched, and the exception message goes into
                // backupMessage instead.
                OutlinedButton(onClick = {
                    vm.createBackup { result ->
                        result.onSuccess {
                            backupPayload.value = it
                            exportLauncher.launch("body-diary-backup.json")
                        }.onFailure { backupMessage.value = "生成备份失败：${it.message}" }
                    }
                }, Modifier.weight(1f)) { Text("导出备份") }
                // Both JSON and plain-text MIME types are accepted, so a backup file saved with
                // either type can still be picked.
                OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json", "text/plain")) }, Modifier.weight(1f)) { Text("导入备份") }
            }
            // This line is shown only while backupMessage is non-null; the export failure path
            // above writes to it.
            backupMessage.value?.let { Text(it, Modifier.padding(top = 8.dp), fontSize = 13.sp) }
            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            Text("DeepSeek AI", fontWeight = FontWeight.SemiBold)
            // Reading aiConfig.value here means the status line recomposes whenever the
            // configuration changes.
            Text(
                if (aiConfig.value.configured) "已连接 · 用于时间线整理、历史导入与趋势分析" else "未连接 · 完成连接后可使用AI整理与趋势分析",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This button only raises the shared flag and performs no other work here.
                OutlinedButton(onClick = { showAiConnection.value = true }, Modifier.weight(1f)) {
                    Text("连接DeepSeek")
                }
                // Disabled until the configuration reports configured. The Result is folded into
                // one message: fixed success text, or failure text with the exception message
                // appended.
                OutlinedButton(
                    onClick = {
                        vm.testAiConnection { result ->
                            aiMessage.value = result.fold({ "连接成功" }, { "连接失败：${it.message}" })
                        }
                    },
                    enabled = aiConfig.value.configured,
                    modifier = Modifier.weight(1f)
                ) { Text("测试连接") }
            }
            // Also gated on configured. Plain text and octet-stream are both allowed, so diary
            // files without a recognised text type can still be selected.
            OutlinedButton(
                onClick = { legacyDiaryLauncher.launch(arrayOf("text/plain", "application/octet-stream")) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                enabled = aiConfig.value.configured
            ) { Text("导入历史日记") }
            Text(
                "周报和月报已移至「趋势」页。",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
            // This line is shown only while aiMessage is non-null; in this column, only the
            // connection test writes to it.
            aiMessage.value?.let { Text(it, Modifier.padding(top = 8.dp), fontSize = 13.sp) }
        }
    }
}
