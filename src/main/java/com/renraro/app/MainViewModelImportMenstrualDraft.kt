/*
 * Imports the selected indexes of a raw menstrual draft through the repository, giving onComplete
 * the returned Int or any caught exception.
 */
package com.renraro.app

suspend fun runImportMenstrualDraft(
    model: MainViewModel,
    raw: String,
    selected: Set<Int>,
    onComplete: (Result<Int>) -> Unit,
) {
    onComplete(runCatching { model.repository.importMenstrualDraft(raw, selected) })
}
