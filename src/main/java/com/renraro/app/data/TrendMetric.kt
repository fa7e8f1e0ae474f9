/*
 * Metrics the trend functions compute, each with a display label and unit.
 */
package com.renraro.app.data

enum class TrendMetric(val label: String, val unit: String) {
    EPISODES("发作次数", "次"),
    HEADACHE_DAYS("头痛天数", "天"),
    TOTAL_HOURS("总持续时间", "小时"),
    AVERAGE_SEVERITY("平均强度", "分")
}
