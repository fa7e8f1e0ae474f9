/*
 * Sends text to a remote AI proxy over HTTP and returns the raw response body, unparsed, as a
 * Result. Each public method builds its own JSON body, or none for the health check, and hands it
 * to request. request runs on the IO dispatcher, and any failure comes back as Result.failure
 * rather than being thrown. That covers an unconfigured proxy, network errors and non-2xx
 * statuses.
 */
package com.renraro.app.ai

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DeepSeekProxyClient {
    /**
     * With a null body, request sends a GET with no Content-Type and writes nothing.
     */
    suspend fun check(config: AiProxyConfig) = request(config, "/api/ai/health", null)

    suspend fun parseDiary(config: AiProxyConfig, text: String) =
        request(config, "/api/ai/parse-diary", JSONObject().put("text", text).put("timeZone", "Asia/Shanghai").toString())

    /**
     * The reference time is pinned to noon at UTC+8 on the given day.
     */
    suspend fun parseTimeline(config: AiProxyConfig, text: String, referenceDate: String) =
        request(
            config,
            "/api/ai/parse-timeline",
            JSONObject().put("text", text).put("referenceNow", "${referenceDate}T12:00:00+08:00").toString()
        )

    suspend fun parseMenstrualDiary(config: AiProxyConfig, text: String, referenceDate: String) =
        request(
            config,
            "/api/ai/parse-menstrual",
            JSONObject().put("text", text).put("referenceDate", referenceDate).toString()
        )

    suspend fun analyzeRecords(config: AiProxyConfig, mode: String, records: String) =
        request(config, "/api/ai/analyze-records", JSONObject().put("mode", mode).put("records", records).toString())

    /**
     * runCatching turns every exception thrown inside, including the require below, into a failed
     * Result.
     */
    private suspend fun request(config: AiProxyConfig, path: String, body: String?): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                require(config.configured) { "请先填写代理地址和访问令牌" }
                // path is appended to config.url as is, so a url ending in a slash produces a
                // double slash.
                val connection = (URL(config.url + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = if (body == null) "GET" else "POST"
                    connectTimeout = 12_000
                    // Connecting may take up to 12 seconds, and each read may wait up to 5
                    // minutes.
                    readTimeout = 300_000
                    setRequestProperty("Authorization", "Bearer ${config.token}")
                    setRequestProperty("Accept", "application/json")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) }
                    }
                }
                // Error responses carry their body on errorStream while inputStream throws, so the
                // stream is picked by status before reading; an error with no body has no stream.
                val text = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                // On a non-2xx status, text holds the error body, or is empty when there is none.
                if (connection.responseCode !in 200..299) {
                    // Prefer the proxy's "error" field; fall back to the raw body if it isn't JSON.
                    val message = runCatching {
                        // optString returns an empty string when there is no "error" key, so the
                        // blank fallback below covers that case too.
                        JSONObject(text).optString("error")
                    }.getOrElse { text }
                    throw IllegalStateException(message.ifBlank { "代理请求失败（${connection.responseCode}）" })
                }
                // A successful body is returned unchanged and may be empty.
                text
            }
        }
}
