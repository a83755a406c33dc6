package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Models ────────────────────────────────────────────────────────────────────

@Serializable
data class CardAthlete(
    val id: String,
    val name: String,
    @SerialName("account_no") val accountNo: Int? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    val cleared: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
    @SerialName("pending_request") val pendingRequest: PendingRequest? = null,
    @SerialName("photo_consent") val photoConsent: Boolean? = null,
    @SerialName("photo_consent_at") val photoConsentAt: String? = null,
    val manual: Boolean = false,
    @SerialName("anketa_missing") val anketaMissing: List<String> = emptyList(),
    @SerialName("added_by") val addedBy: AddedBy? = null,
    @SerialName("archived_at") val archivedAt: String? = null,
    @SerialName("archived_group_name") val archivedGroupName: String? = null,
    @SerialName("owner_closed") val ownerClosed: Boolean = false,
)
