package com.renraro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject

@Composable
fun TrendsScreen(vm: MainViewModel) {
    val episodes by vm.episodes.collectAsState()
    // Collected so that the AI report carries the episodes' events and uses the saved connection.
    vm.timeline.collectAsState()
    vm.aiConfig.collectAsState()
    var month by remember { mutableStateOf(YearMonth.now()) }
    var yearly by remember { mutableStateOf(false) }
    var anchor by remember { mutableStateOf(LocalDate.now().toString()) }
    var report by remember { mutableStateOf<String?>(null) }
    fun analyze(mode: String) {
        report = "正在生成报告…"
        vm.analyzeRecords(mode, anchor) { result ->
            report = result.fold({ runCatching { JSONObject(it).getString("report") }.getOrDefault(it) }, { "生成失败：${it.message}" })
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("趋势", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ month = if (yearly) month.minusYears(1) else month.minusMonths(1) }) { Text(if (yearly) "‹ 上一年" else "‹ 上月") }
            Text(if (yearly) "${month.year}年" else "${month.year}年${month.monthValue}月", Modifier.weight(1f))
            TextButton({ month = if (yearly) month.plusYears(1) else month.plusMonths(1) }) { Text(if (yearly) "下一年 ›" else "下月 ›") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(!yearly, { yearly = false }, { Text("按月") })
            FilterChip(yearly, { yearly = true }, { Text("按年") })
        }
        HeadacheTrendPanel(episodes, month, yearly)
        Text("AI 报告", fontWeight = FontWeight.SemiBold)
        OutlinedTextField(anchor, { anchor = it.take(10) }, label = { Text("截止日期") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ analyze("week") }) { Text("周报") }
            Button({ analyze("month") }) { Text("月报") }
        }
        report?.let { Text(it, fontSize = 14.sp) }
    }
}
