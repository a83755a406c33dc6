/*
 * A closure shown in the week view.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dates, title and period are strings defaulting to empty; reason alone is nullable.
 */
@Serializable
data class PoolWeekClosure(
    @SerialName("starts_at") val startsAt: String = "",
    @SerialName("ends_at") val endsAt: String = "",
    val reason: String? = null,
    val title: String = "",
    val period: String = "",
)
