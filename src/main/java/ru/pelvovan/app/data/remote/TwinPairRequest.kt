/*
 * The two athlete ids of a pair, sent as athlete_a and athlete_b.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TwinPairRequest(
    @SerialName("athlete_a") val athleteA: String,
    @SerialName("athlete_b") val athleteB: String,
)
