/*
 * Sends text to the AI client for timeline parsing.
 */
package com.renraro.app

suspend fun runParseTimelineWithAi(
    model: MainViewModel,
    text: String,
    referenceDate: String,
    onComplete: (Result<String>) -> Unit,
) {
    // Reads the config at call time, and the client's Result goes straight to onComplete without
    // runCatching.
    val config = model.aiConfig.value
    onComplete(model.aiClient.parseTimeline(config, text, referenceDate))
}
