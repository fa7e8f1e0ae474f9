/*
 * Holds diary text with default locale, time zone and schema version.
 */
package com.renraro.app.ai

data class DiaryParseRequest(
    val text: String,
    val locale: String = "zh-CN",
    val timeZone: String = "Asia/Shanghai",
    val schemaVersion: Int = 1
)
