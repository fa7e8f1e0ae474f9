package com.renraro.app.data

import java.time.OffsetDateTime

import org.json.JSONObject

/**
 * Requires an explicit offset such as "+08:00" or "Z"; a local time without one throws.
 */
internal fun parseIsoTime(value: String): Long = OffsetDateTime.parse(value).toInstant().toEpochMilli()

/**
 * Returns null for both a missing key and an explicit JSON null, unlike optLong which would give
 * 0.
 */
internal fun JSONObject.optNullableLong(key: String): Long? = if (has(key) && !isNull(key)) getLong(key) else null

internal fun JSONObject.optNullableDouble(key: String): Double? = if (has(key) && !isNull(key)) getDouble(key) else null

internal fun JSONObject.optNullableInt(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null
