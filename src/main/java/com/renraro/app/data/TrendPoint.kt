/*
 * One chart point: an axis label such as a day or month, plus its value.
 */
package com.renraro.app.data

data class TrendPoint(
    val label: String,
    val value: Float
)
