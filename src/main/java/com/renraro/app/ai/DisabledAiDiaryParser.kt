/*
 * Placeholder parser for when no AI is configured; every parse call fails.
 */
package com.renraro.app.ai

class DisabledAiDiaryParser : AiDiaryParser {
    override suspend fun parse(request: DiaryParseRequest): DiaryParseResult {
        throw AiNotConfiguredException()
    }
}
