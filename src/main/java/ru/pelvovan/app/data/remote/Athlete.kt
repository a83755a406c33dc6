/*
 * Holds one athlete record decoded by kotlinx.serialization from snake_case JSON keys, plus
 * read-only properties recomputed from the decoded fields on every access. Only id and first_name
 * lack defaults, so every other key may be absent from the input.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName maps a JSON key onto its property. An absent optional key takes the default
 * declared here: months_ahead becomes 0, documents_missing becomes an empty list and is_self
 * becomes false.
 */
@Serializable
data class Athlete(
    val id: String,
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("is_self") val isSelf: Boolean = false,
    val groups: List<GroupRef>? = null,
    val subscription: Subscription? = null,
    @SerialName("paid_until") val paidUntil: String? = null,
    @SerialName("months_ahead") val monthsAhead: Int = 0,
    @SerialName("makeup_left") val makeupLeft: Int = 0,
    @SerialName("cert_valid_to") val certValidTo: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    val cleared: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
    @SerialName("documents_ok") val documentsOk: Boolean = false,
    @SerialName("documents_missing") val documentsMissing: List<String> = emptyList(),
    @SerialName("pending_request") val pendingRequest: PendingRequest? = null,
    @SerialName("photo_consent") val photoConsent: Boolean? = null,
    @SerialName("photo_consent_at") val photoConsentAt: String? = null,
    @SerialName("parent_role") val parentRole: String? = null,
    @SerialName("main_parent") val mainParent: String? = null,
    val expelled: ExpelledInfo? = null,
) {
    /**
     * The surname comes first, and a null lastName is dropped by listOfNotNull. So lastName
     * "Smith" with firstName "Anna" gives "Smith Anna", while a missing surname gives just "Anna"
     * with no stray space.
     */
    val fullName: String get() = listOfNotNull(lastName, firstName).joinToString(" ")

    /** Родитель — опекун спортсмена (parent_role = "guardian"). */
    val guarded: Boolean get() = parentRole == "guardian"

    /** Режим «отчислен»: активен только пока спортсмен не состоит ни в одной группе. */
    val expelledNow: ExpelledInfo?
        get() = if (expelled != null && groups.isNullOrEmpty()) expelled else null
}
