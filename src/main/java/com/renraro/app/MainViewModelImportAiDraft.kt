/*
 * Imports the selected indexes of a raw AI draft through the repository, then passes onComplete
 * the returned Int or any caught exception.
 */
package com.renraro.app

suspend fun runImportAiDraft(
    model: MainViewModel,
    raw: String,
    selectedIndexes: Set<Int>,
    onComplete: (Result<Int>) -> Unit,
) {
    onComplete(runCatching { model.repository.importAiDraft(raw, selectedIndexes) })
}
