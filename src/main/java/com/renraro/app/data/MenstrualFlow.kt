/*
 * Flow intensity categories, with MIXED and UNKNOWN beside three levels.
 */
package com.renraro.app.data

enum class MenstrualFlow {
    LIGHT,
    MEDIUM,
    HEAVY,
    MIXED,
    UNKNOWN,
}
