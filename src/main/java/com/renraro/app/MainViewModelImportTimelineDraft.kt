/*
 * Imports the selected entries of a raw timeline draft into the given episode, giving onComplete
 * the repository's Int result or any caught exception.
 */
package com.renraro.app

suspend fun runImportTimelineDraft(
    model: MainViewModel,
    episodeId: String,
    raw: String,
    selected: Set<Int>,
    onComplete: (Result<Int>) -> Unit,
) {
    onComplete(runCatching { model.repository.importTimelineDraft(episodeId, raw, selected) })
}
