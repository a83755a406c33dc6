/*
 * Holds a certificate record as decoded from JSON for staff views, where snake_case keys map onto
 * camelCase properties through SerialName. Absent optional keys decode to null, and a missing
 * status decodes to "pending". asCertificate then copies the fields that Certificate shares into a
 * plain Certificate.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A certificate as staff see it, with the athlete and review context attached;
 * [asCertificate] lowers it to a plain [Certificate].
 */
@Serializable
data class StaffCertificate(
    val id: String,
    val kind: String,
    val status: String = "pending",
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("issued_on") val issuedOn: String? = null,
    @SerialName("valid_to") val validTo: String? = null,
    @SerialName("absent_from") val absentFrom: String? = null,
    @SerialName("absent_to") val absentTo: String? = null,
    @SerialName("review_note") val reviewNote: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("reviewed_by_name") val reviewedByName: String? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
    val resolution: String? = null,
    /** Recalculation receipts attached to this certificate, if any. */
    @SerialName("recalc_receipts") val recalcReceipts: RecalcReceiptsMark? = null,
) {
    /**
     * Copies every field by name except resolution and recalcReceipts, which are not passed. Those
     * two values are therefore lost in the result, so code that needs them must read this object
     * instead.
     */
    fun asCertificate(): Certificate = Certificate(
        id = id, kind = kind, status = status,
        attachmentId = attachmentId,
        issuedOn = issuedOn, validTo = validTo,
        absentFrom = absentFrom, absentTo = absentTo,
        reviewNote = reviewNote,
        athleteName = athleteName, athleteId = athleteId,
        reviewedAt = reviewedAt, reviewedByName = reviewedByName,
        contactPhone = contactPhone,
    )
}
