/*
 * Fixed set of episode stage values, from prodrome through resolved, plus review.
 */
package com.renraro.app.data

enum class EpisodeStage { PRODROME, ACTIVE, RECOVERING, RESIDUAL, RESOLVED, NEEDS_REVIEW }
