/*
 * Holds one booking decoded from JSON by kotlinx.serialization; only extId, startsAt and endsAt
 * are required, and every other key may be absent. Two computed properties derive a manual flag
 * and a positive ruble amount from loosely typed fields.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Timestamps stay as raw strings and are never parsed here.
 */
@Serializable
data class PersonalBooking(
    @SerialName("ext_id") val extId: String,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String,
    val status: String = "",
    @SerialName("needs_confirmation") val needsConfirmation: Boolean = false,
    @SerialName("confirm_due_at") val confirmDueAt: String? = null,
    val source: String? = null, // "manual" = запись внесена вручную
    val kind: String? = null,
    val title: String? = null,
    @SerialName("client_name") val clientName: String? = null,
    val phone: String? = null,
    val services: String? = null,
    val price: JsonElement? = null,
    val capacity: Int? = null,
    @SerialName("booked_count") val bookedCount: Int? = null,
    val place: String? = null,
    @SerialName("client_note") val clientNote: String? = null,
    val people: Int? = null,
    val note: String? = null,
) {
    /**
     * Only the exact value "manual" gives true; null or any other source gives false.
     */
    val manual: Boolean get() = source == "manual"

    /** Цена в ₽ (JsonElement может быть числом или строкой); null, если цена не положительная. */
    val rubles: Double?
        get() {
            // A JSON object or array here gives null; JsonNull passes, but its content "null"
            // fails to parse.
            val p = price as? JsonPrimitive ?: return null
            // Content has no quotes, so both 1500 and "1500" become 1500.0, while "0", "-5" or
            // "abc" give null.
            return p.content.toDoubleOrNull()?.takeIf { it > 0 }
        }
}
