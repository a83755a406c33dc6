/*
 * Serializable list of absence flags; a missing items key decodes as empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AbsenceFlagsResponse(
    val items: List<AbsenceFlag> = emptyList(),
)
