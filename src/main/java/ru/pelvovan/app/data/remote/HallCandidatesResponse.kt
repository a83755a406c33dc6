/*
 * Reply listing HallCandidate entries, empty when the key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HallCandidatesResponse(val items: List<HallCandidate> = emptyList())
