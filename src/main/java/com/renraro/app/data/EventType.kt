/*
 * Timeline event kinds; applyEventUpdate compares type strings against these names.
 */
package com.renraro.app.data

enum class EventType { EPISODE_STARTED, PAIN_CHANGE, INTERVENTION, TRIGGER, NOTE, EPISODE_ENDED }
