/*
 * Fixed set of origins a timeline event can be tagged with.
 */
package com.renraro.app.data

enum class EventSource { MANUAL, NOTIFICATION, IMPORT, AI }
