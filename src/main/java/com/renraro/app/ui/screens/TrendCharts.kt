/*
 * Shows a headache trend panel. A row of chips picks a metric, and the episode list is turned into
 * one point per day of a month or one point per month of a year. A card then draws those points as
 * a line chart with a peak summary underneath. HeadacheTrendPanel holds the chosen metric as local
 * state and hands the computed points to TrendLineChart, which only draws them. formatTrendValue
 * formats the peak value for the summary.
 */
package com.renraro.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renraro.app.data.HeadacheEpisodeEntity
import com.renraro.app.data.TrendMetric
import com.renraro.app.data.TrendPoint
import com.renraro.app.data.monthlyTrend
import com.renraro.app.data.yearlyTrend
import java.time.YearMonth

@Composable
fun HeadacheTrendPanel(
    episodes: List<HeadacheEpisodeEntity>,
    month: YearMonth,
    yearly: Boolean
) {
    // The chosen metric starts at EPISODES, survives recomposition and resets when the panel
    // leaves composition.
    var selectedMetric by remember { mutableStateOf(TrendMetric.EPISODES) }
    // Points are recomputed only when one of these four keys changes. In yearly mode only
    // month.year is used, so the month number has no effect.
    val points = remember(episodes, month, yearly, selectedMetric) {
        if (yearly) yearlyTrend(episodes, month.year, selectedMetric)
        else monthlyTrend(episodes, month, selectedMetric)
    }
    // Null only when there are no points; ties keep the earliest point.
    val peak = points.maxByOrNull { it.value }
    val nonZeroCount = points.count { it.value > 0f }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TrendMetric.entries.forEach { metric ->
                FilterChip(
                    selected = selectedMetric == metric,
                    onClick = { selectedMetric = metric },
                    label = { Text(metric.label) }
                )
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    if (yearly) "${month.year}年 · 按月变化"
                    else "${month.year}年${month.monthValue}月 · 按日变化",
                    fontWeight = FontWeight.SemiBold
                )
                TrendLineChart(points)
                // An empty list and an all-zero list both show the no-records message, since a
                // peak of zero counts as nothing recorded.
                val summary = if (peak == null || peak.value <= 0f) {
                    "所选时间还没有相关记录。"
                } else {
                    "峰值：${peak.label} ${formatTrendValue(peak.value)}${selectedMetric.unit}；有记录的时间点 $nonZeroCount 个。"
                }
                Text(
                    summary,
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    "折线中的零值表示该日或该月没有记录，不会跳过。",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
private fun TrendLineChart(points: List<TrendPoint>) {
    val primary = MaterialTheme.colorScheme.primary
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(210.dp)
    ) {
        val leftPadding = 12.dp.toPx()
        val rightPadding = 12.dp.toPx()
        val topPadding = 12.dp.toPx()
        val bottomPadding = 12.dp.toPx()
        // The drawable area is the canvas minus 12dp on each side.
        val chartWidth = size.width - leftPadding - rightPadding
        val chartHeight = size.height - topPadding - bottomPadding

        // Four evenly spaced horizontal guide lines.
        repeat(4) { index ->
            val y = topPadding + chartHeight * index / 3f
            drawLine(
                color = gridColor,
                start = Offset(leftPadding, y),
                end = Offset(leftPadding + chartWidth, y),
                strokeWidth = 1.dp.toPx()
            )
        }

        // The guide lines are drawn before this return, so an empty chart still shows its grid.
        if (points.isEmpty()) return@Canvas
        // The floor of 1 keeps the division below from being by zero and keeps all-zero data on
        // the bottom line. For values 0, 2 and 4, maxValue is 4 and the 2 sits at half height.
        val maxValue = points.maxOf { it.value }.coerceAtLeast(1f)
        // A single point is drawn at the left edge. Otherwise the points span the width evenly, so
        // 31 daily points are chartWidth / 30 apart.
        val stepX = if (points.size == 1) 0f else chartWidth / (points.size - 1)
        fun offset(index: Int, value: Float): Offset {
            val x = leftPadding + stepX * index
            // Canvas y grows downward, so maxValue maps to topPadding and zero maps to the bottom
            // of the chart area.
            val y = topPadding + chartHeight - (value / maxValue * chartHeight)
            return Offset(x, y)
        }

        // The line passes through every point, including zeros, so empty days or months pull it
        // down to the baseline.
        val path = Path()
        points.forEachIndexed { index, point ->
            val current = offset(index, point.value)
            if (index == 0) path.moveTo(current.x, current.y) else path.lineTo(current.x, current.y)
        }
        drawPath(path = path, color = primary, style = Stroke(width = 3.dp.toPx()))
        points.forEachIndexed { index, point ->
            val current = offset(index, point.value)
            // Zero values get a transparent dot, so only points with records show a marker.
            val pointColor = if (point.value > 0f) primary else Color.Transparent
            drawCircle(pointColor, 3.5.dp.toPx(), current)
        }
    }
}

/**
 * Whole numbers print without decimals, so 3.0 becomes "3". Other values get one decimal place in
 * the default locale, so 2.5 becomes "2.5".
 */
private fun formatTrendValue(value: Float): String =
    if (value % 1f == 0f) value.toInt().toString() else String.format("%.1f", value)
