/*
 * Restores data from raw backup JSON through the repository, reporting success or any caught
 * exception.
 */
package com.renraro.app

suspend fun runRestoreBackup(model: MainViewModel, raw: String, onComplete: (Result<Unit>) -> Unit) {
    onComplete(runCatching { model.repository.restoreBackupJson(raw) })
}
