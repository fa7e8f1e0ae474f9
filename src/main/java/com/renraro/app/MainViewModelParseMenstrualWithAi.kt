/*
 * Sends diary text to the AI client for menstrual parsing.
 */
package com.renraro.app

suspend fun runParseMenstrualWithAi(
    model: MainViewModel,
    text: String,
    referenceDate: String,
    onComplete: (Result<String>) -> Unit,
) {
    // Reads the config at call time, and the client's Result is forwarded unchanged because no
    // runCatching wraps this call.
    val config = model.aiConfig.value
    onComplete(model.aiClient.parseMenstrualDiary(config, text, referenceDate))
}
