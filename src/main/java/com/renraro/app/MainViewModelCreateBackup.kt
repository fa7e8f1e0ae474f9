/*
 * Asks the repository for backup JSON and passes it, or any caught exception, to onReady.
 */
package com.renraro.app

suspend fun runCreateBackup(model: MainViewModel, onReady: (Result<String>) -> Unit) {
    onReady(runCatching { model.repository.createBackupJson() })
}
