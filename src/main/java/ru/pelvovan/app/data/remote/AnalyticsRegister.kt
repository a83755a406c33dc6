/*
 * Marked and unmarked counts for the register, zero when a field is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsRegister(
    val marked: Int = 0,
    val unmarked: Int = 0,
)
