/*
 * Request body that resolves an absence with a required outcome string and an optional note.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AbsenceResolveRequest(
    val outcome: String,
    val note: String? = null,
)
