/*
 * Holds the proxy URL and token; configured is true only when both are non-blank.
 */
package com.renraro.app.ai

data class AiProxyConfig(
    val url: String = "",
    val token: String = "",
) {
    val configured: Boolean
        get() = url.isNotBlank() && token.isNotBlank()
}
