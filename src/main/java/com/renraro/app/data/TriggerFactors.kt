/*
 * Holds a fixed, read-only list of default trigger-factor label strings.
 */
package com.renraro.app.data

object TriggerFactors {
    val defaults = listOf(
        "熬夜/睡眠不足",
        "睡眠节律紊乱",
        "午睡后",
        "未喝咖啡/延迟喝咖啡",
        "看电影/屏幕视觉刺激",
        "长时间使用手机",
        "经期/激素波动",
        "运动/体力消耗",
        "空腹/进食延迟",
        "环境刺激",
        "压力/情绪波动"
    )
}
