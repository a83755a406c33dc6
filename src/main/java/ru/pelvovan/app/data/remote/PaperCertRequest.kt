package ru.pelvovan.app.data.remote

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The kind is sent even when it is the default: the program's Json instance leaves defaults out.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PaperCertRequest(
    @SerialName("athlete_id") val athleteId: String,
    @EncodeDefault val kind: String = "enterobiasis",
)
