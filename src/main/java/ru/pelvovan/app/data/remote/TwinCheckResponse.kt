/*
 * Twin check result; the list is empty when twins is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TwinCheckResponse(
    val twins: List<TwinCandidate> = emptyList(),
)
