/*
 * Outcome of a profile review: a status string with an optional note and time.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachProfileDecision(
    val status: String = "",
    val note: String? = null,
    val at: String? = null,
)
