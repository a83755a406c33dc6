package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Присуждённое звание. */
@Serializable
data class HallTitle(
    val id: String,
    val nomination: String,
    @SerialName("athlete_id") val athleteId: String = "",
    @SerialName("athlete_name") val athleteName: String = "",
    val title: String = "",
    val icon: String? = null,
    val season: String = "",
)
