/*
 * Persists the proxy URL and token in a preferences DataStore and exposes them as a Flow of
 * AiProxyConfig, reading any missing key as an empty string.
 */
package com.renraro.app.ai

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.aiDataStore by preferencesDataStore(name = "ai_settings")

class AiSettingsStore(private val context: Context) {
    private val urlKey = stringPreferencesKey("proxy_url")
    private val tokenKey = stringPreferencesKey("proxy_token")

    val config: Flow<AiProxyConfig> = context.aiDataStore.data.map {
        AiProxyConfig(url = it[urlKey].orEmpty(), token = it[tokenKey].orEmpty())
    }

    suspend fun save(config: AiProxyConfig) {
        context.aiDataStore.edit {
            // Whitespace is trimmed first, then every trailing slash is removed, so " host/api// "
            // is stored as "host/api".
            it[urlKey] = config.url.trim().trimEnd('/')
            it[tokenKey] = config.token.trim()
        }
    }
}
