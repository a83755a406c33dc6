package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The default kind is left out of the encoded JSON unless the Json instance enables
 * encodeDefaults.
 */
@Serializable
data class PaperCertRequest(
    @SerialName("athlete_id") val athleteId: String,
    val kind: String = "enterobiasis",
)
