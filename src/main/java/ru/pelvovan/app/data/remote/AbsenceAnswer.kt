/*
 * Serializable answer to an absence: outcome, optional time and note.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AbsenceAnswer(
    val outcome: String = "",
    val at: String? = null,
    val note: String? = null,
)
