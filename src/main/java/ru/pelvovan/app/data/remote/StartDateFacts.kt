package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartDateFacts(
    @SerialName("athlete_id") val athleteId: String = "",
    val child: String? = null,
    val date: String? = null,
    val range: StartRange = StartRange(),
    val months: List<StartDateMonth> = emptyList(),
    @SerialName("family_price") val familyPrice: Double? = null,
)
