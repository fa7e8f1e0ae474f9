/*
 * Updates an episode's start, optional end and note through the repository, reporting success or
 * the thrown exception as a Result.
 */
package com.renraro.app

internal suspend fun MainViewModel.updateEpisodeTimesAndReport(
    id: String,
    startedAt: Long,
    endedAt: Long?,
    note: String,
    onComplete: (Result<Unit>) -> Unit,
) {
    onComplete(
        runCatching {
            repository.updateEpisodeTimes(id, startedAt, endedAt, note)
        },
    )
}
