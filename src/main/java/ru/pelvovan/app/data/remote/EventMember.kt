/*
 * Describes one member record that kotlinx.serialization decodes from JSON, with SerialName
 * mapping the snake_case keys onto camelCase properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and athlete_id have no default, so decoding throws when either key is absent; the other
 * keys may be missing and take their defaults. paidAt and paidAmount stay raw strings.
 */
@Serializable
data class EventMember(
    val id: String,
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("added_by") val addedBy: String? = null,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("paid_amount") val paidAmount: String? = null,
)
