package com.renraro.app.ui.screens

/**
 * Private to its file, so only code in this file can create or read it.
 */
private data class TimelineCandidate(
    val index: Int,
    val title: String,
    val detail: String,
    val uncertain: Boolean
)
