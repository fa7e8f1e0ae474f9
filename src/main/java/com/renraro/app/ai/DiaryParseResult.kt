/*
 * Immutable result of a diary parse: a JSON draft plus provider and model, defaulting to requiring
 * confirmation.
 */
package com.renraro.app.ai

data class DiaryParseResult(
    val draftJson: String,
    val provider: String,
    val model: String,
    val requiresConfirmation: Boolean = true
)
