/*
 * Saves the period through the repository and reports success, or the exception it threw, to
 * onComplete.
 */
package com.renraro.app

import com.renraro.app.data.MenstrualPeriodEntity

internal suspend fun MainViewModel.saveMenstrualPeriodAndReport(entity: MenstrualPeriodEntity, onComplete: (Result<Unit>) -> Unit) {
    onComplete(runCatching { repository.saveMenstrualPeriod(entity) })
}
