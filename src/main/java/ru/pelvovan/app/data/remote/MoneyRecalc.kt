/*
 * Describes one MoneyRecalc record decoded from JSON by kotlinx.serialization, with snake_case
 * keys mapped to camelCase properties through SerialName.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other absent key takes its default.
 */
@Serializable
data class MoneyRecalc(
    val id: String,
    val lessons: Int = 0,
    val amount: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("athlete_id") val athleteId: String = "",
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("has_app") val hasApp: Boolean = false,
)
