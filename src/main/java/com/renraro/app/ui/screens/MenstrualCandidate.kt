/*
 * Like AiDraftCandidate plus an uncertain flag; equality compares all four fields.
 */
package com.renraro.app.ui.screens

internal data class MenstrualCandidate(
    val index: Int,
    val title: String,
    val detail: String,
    val uncertain: Boolean
)
