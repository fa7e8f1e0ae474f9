/*
 * Immutable value holding an index, a title and detail text, compared by value.
 */
package com.renraro.app.ui.screens

internal data class AiDraftCandidate(val index: Int, val title: String, val detail: String)
