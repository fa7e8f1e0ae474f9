/*
 * Contract for turning a diary parse request into a result, suspending while it runs.
 */
package com.renraro.app.ai

interface AiDiaryParser {
    suspend fun parse(request: DiaryParseRequest): DiaryParseResult
}
