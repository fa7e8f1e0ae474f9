/*
 * IllegalStateException subtype with a fixed message, raised when the proxy settings are absent.
 */
package com.renraro.app.ai

class AiNotConfiguredException : IllegalStateException("DeepSeek代理服务尚未配置")
