package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotoConsentRow(
    @SerialName("athlete_id") val athleteId: String = "",
    val name: String = "",
    val consent: Boolean? = null,
)
