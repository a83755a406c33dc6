/*
 * Holds one certificate record as the server sends it, decoded with kotlinx.serialization, where
 * each SerialName maps a snake_case JSON key to its camelCase property.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and kind have no default, so a payload lacking either key fails to decode; a missing
 * status becomes "pending", and any other missing key becomes null.
 */
@Serializable
data class Certificate(
    val id: String,
    val kind: String,
    val status: String = "pending",
    @SerialName("file_url") val fileUrl: String? = null,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("issued_on") val issuedOn: String? = null,
    @SerialName("valid_to") val validTo: String? = null,
    @SerialName("absent_from") val absentFrom: String? = null,
    @SerialName("absent_to") val absentTo: String? = null,
    @SerialName("review_note") val reviewNote: String? = null,
    // в ответе сервера эти ключи могут отсутствовать или быть null.
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("missed_in_period") val missedInPeriod: Int? = null,
    @SerialName("mon_fri") val monFri: Boolean? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("reviewed_by_name") val reviewedByName: String? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
