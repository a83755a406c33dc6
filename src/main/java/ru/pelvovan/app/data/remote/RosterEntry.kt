/*
 * Holds one roster row per booking, decoded from JSON with kotlinx.serialization. Snake_case keys
 * map to camelCase properties through SerialName. Optional keys fall back to null, false or an
 * empty list, so a response that omits them still decodes.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.pelvovan.app.ui.admin.kidFullName

/**
 * Only booking_id, kind, status, athlete_id and name have no default, so decoding fails if any of
 * them is missing. Kind, status and pay_status are free strings that are not checked against any
 * fixed set here.
 */
@Serializable
data class RosterEntry(
    @SerialName("booking_id") val bookingId: String,
    val kind: String,
    val status: String,
    @SerialName("warned_at") val warnedAt: String? = null,
    @SerialName("warn_reason") val warnReason: String? = null,
    @SerialName("late_minutes") val lateMinutes: Int? = null,
    @SerialName("coach_comment") val coachComment: String? = null,
    @SerialName("athlete_id") val athleteId: String,
    val name: String,
    @SerialName("middle_name") val middleName: String? = null,
    val birthday: Boolean = false,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("home_group") val homeGroup: String? = null,
    @SerialName("cert_valid_to") val certValidTo: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    val cleared: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
    /** Награды ребёнка. */
    val awards: List<AwardGiven> = emptyList(),
    /** true — ученик покинул эту группу. */
    @SerialName("left_group") val leftGroup: Boolean = false,
    @SerialName("left_on") val leftOn: String? = null,
    /** Согласие на фото; null — не указано. */
    @SerialName("photo_consent") val photoConsent: Boolean? = null,
    /** true — ученик без записи. */
    @SerialName("not_booked") val notBooked: Boolean = false,
    /** Статус оплаты; null — не указан. */
    @SerialName("pay_status") val payStatus: String? = null,
) {
    /**
     * This is a getter with no backing field, so it is recomputed from name and middleName on each
     * access and is not part of the serialized form.
     */
    val fullName: String get() = kidFullName(name, middleName)
}
