/*
 * Repeat rule for a sauna booking: every and until are required, weekdays optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaRepeat(
    val every: String,
    val until: String,
    val weekdays: List<Int>? = null,
)
