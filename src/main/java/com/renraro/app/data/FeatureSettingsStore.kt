/*
 * Keeps feature toggles in a Preferences DataStore named feature_settings: a menstrual-tracking
 * flag that is read as a Flow and written by a suspend edit.
 */
package com.renraro.app.data

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate, so each Context extension call reaches the same DataStore for this file
 * name.
 */
internal val Context.featureDataStore by preferencesDataStore(name = "feature_settings")

class FeatureSettingsStore(private val context: Context) {
    private val menstrualEnabledKey = booleanPreferencesKey("menstrual_enabled")
    // Reads false until the key is first written.
    val menstrualEnabled: Flow<Boolean> = context.featureDataStore.data.map { it[menstrualEnabledKey] ?: false }
    suspend fun setMenstrualEnabled(enabled: Boolean) { context.featureDataStore.edit { it[menstrualEnabledKey] = enabled } }
}
