package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Кандидат на звание в номинации. */
@Serializable
data class HallCandidate(
    val nomination: String,
    @SerialName("athlete_id") val athleteId: String,
    val name: String = "",
    val note: String? = null,
)
