/*
 * A period with its label and a nullable price.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthPeriod(
    val period: String = "",
    val label: String = "",
    val price: Double? = null,
)
