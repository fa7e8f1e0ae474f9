package com.renraro.app.data

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore per file name per process; creating a second for the same name would fail.
 */
internal val Context.featureDataStore by preferencesDataStore(name = "feature_settings")
