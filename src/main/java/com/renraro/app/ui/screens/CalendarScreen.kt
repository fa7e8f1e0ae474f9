/*
 * Draws a month grid of headache days and, when the menstrual feature is on, period days, with a
 * detail list for the tapped day. Episodes are bucketed by local start date once per composition.
 * Each cell reads its count from that map and its period flag from the stored periods. Tapping a
 * cell sets the selected date, which drives the list under the legend, and moving to another month
 * clears it.
 */
package com.renraro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renraro.app.MainViewModel
import com.renraro.app.data.RenraRoRepository.Companion.formatSeverity
import com.renraro.app.data.containsDay
import com.renraro.app.data.isInMenstrualWindow
import com.renraro.app.ui.formatDateTime
import com.renraro.app.ui.stageLabel
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Cells with at least one episode take this fill even when they are also period days.
 */
private val headacheColor = Color(0xFFF2B8B5)
private val periodColor = Color(0xFFF8D8EC)

@Composable
fun CalendarScreen(vm: MainViewModel) {
    val episodes by vm.episodes.collectAsState()
    val periods by vm.menstrualPeriods.collectAsState()
    val menstrualEnabled by vm.menstrualEnabled.collectAsState()
    var month by remember { mutableStateOf(YearMonth.now()) }
    var selected by remember { mutableStateOf<LocalDate?>(null) }
    // Episodes count on their local start date, as the trends do.
    val byDay = episodes.groupBy { Instant.ofEpochMilli(it.startedAt).atZone(ZoneId.systemDefault()).toLocalDate() }
    // Computed once per composition and passed to every containsDay check.
    val today = LocalDate.now().toEpochDay()
    // Always false while the menstrual feature is off, so the grid, legend and detail then show
    // headaches only.
    fun isPeriodDay(day: LocalDate) = menstrualEnabled && periods.any { it.containsDay(day.toEpochDay(), today) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clearing selected here keeps the detail list from showing a day outside the
            // displayed month.
            TextButton({ month = month.minusMonths(1); selected = null }) { Text("‹ 上月") }
            Text("${month.year}年${month.monthValue}月", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton({ month = month.plusMonths(1); selected = null }) { Text("下月 ›") }
        }
        // Header order matches the Monday-first grid below.
        Row { listOf("一", "二", "三", "四", "五", "六", "日").forEach { Text(it, Modifier.weight(1f), fontSize = 12.sp) } }
        // Weeks start on Monday.
        val cells = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
        // Worked example: a 31-day month starting on a Wednesday gets 2 leading blanks (dayOfWeek
        // 3 minus 1), giving 33 cells. chunked(7) then yields five rows; the last holds 5 cells
        // and is padded to 7 below so its weights line up with full weeks.
        cells.chunked(7).forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                (week + List(7 - week.size) { null }).forEach { day ->
                    val count = day?.let { byDay[it]?.size } ?: 0
                    val period = day != null && isPeriodDay(day)
                    // Headache wins over period when both apply; the 经 mark below still shows the
                    // period.
                    val background = when {
                        count > 0 -> headacheColor
                        period -> periodColor
                        else -> Color.Transparent
                    }
                    // Blank cells keep their weight and height so columns stay aligned, but get no
                    // click handler and no text.
                    Column(
                        Modifier.weight(1f).height(52.dp).background(background)
                            .then(if (day != null) Modifier.clickable { selected = day } else Modifier)
                            .padding(2.dp)
                    ) {
                        if (day != null) {
                            Text("${day.dayOfMonth}", fontWeight = if (day == selected) FontWeight.Bold else FontWeight.Normal)
                            Row {
                                if (count > 0) Text("${count}次", fontSize = 11.sp)
                                if (period) Text("经", fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
        Text(if (menstrualEnabled) "红：发作日（次数）· 粉「经」：经期" else "红：发作日（次数）", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(4.dp))
        // The day header always shows, while the empty message and the episode lines depend on
        // byDay.
        selected?.let { day ->
            Text("${day.monthValue}月${day.dayOfMonth}日", fontWeight = FontWeight.SemiBold)
            val dayEpisodes = byDay[day].orEmpty()
            if (dayEpisodes.isEmpty()) Text("这天没有发作记录。", fontSize = 13.sp)
            // Evaluated once for the selected day, so every episode of that day gets the same
            // suffix.
            val inWindow = menstrualEnabled && isInMenstrualWindow(day.toEpochDay(), periods)
            // Listed earliest first, regardless of the order of the episodes flow.
            dayEpisodes.sortedBy { it.startedAt }.forEach { episode ->
                Text(
                    "${formatDateTime(episode.startedAt)} · 最高 ${formatSeverity(episode.maxSeverity)} 分 · ${stageLabel(episode.stage)}" +
                        if (inWindow) " · 经期前后" else "",
                    Modifier.fillMaxWidth(),
                    fontSize = 13.sp
                )
            }
        }
    }
}
