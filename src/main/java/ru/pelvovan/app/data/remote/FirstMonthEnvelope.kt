/*
 * Wrapper holding an optional FirstMonthOutcome under the first_month key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthEnvelope(
    @SerialName("first_month") val firstMonth: FirstMonthOutcome? = null,
)
