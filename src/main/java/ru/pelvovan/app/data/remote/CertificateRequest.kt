/*
 * Certificate submission that ties an attachment id to an athlete id, both required. valid_to and
 * the absent_from to absent_to range are optional strings, and kind defaults to empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CertificateRequest(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("attachment_id") val attachmentId: String,
    @SerialName("valid_to") val validTo: String? = null,
    val kind: String = "",
    @SerialName("absent_from") val absentFrom: String? = null,
    @SerialName("absent_to") val absentTo: String? = null,
)
