/*
 * Reply listing FreeCoach entries, empty when the key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FreeCoachesResponse(val items: List<FreeCoach> = emptyList())
