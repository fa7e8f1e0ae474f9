/*
 * Forwards the AI client's check of the current config value to onComplete unchanged.
 */
package com.renraro.app

internal suspend fun MainViewModel.testAiConnectionAndReport(onComplete: (Result<String>) -> Unit) {
    onComplete(aiClient.check(aiConfig.value))
}
