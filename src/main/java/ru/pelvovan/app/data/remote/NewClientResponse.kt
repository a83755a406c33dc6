package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewClientResponse(
    @SerialName("athlete_id") val athleteId: String? = null,
    val password: String? = null,
)
