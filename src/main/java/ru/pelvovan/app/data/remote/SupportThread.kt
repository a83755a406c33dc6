package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A client's support dialog thread. */
@Serializable
data class SupportThread(
    @SerialName("client_id") val clientId: String = "",
    val name: String? = null,
    val phone: String? = null,
    val role: String? = null,
    val guest: Boolean? = null,
    val contact: String? = null,
    val kind: String? = null,
    val kids: List<SupportKid> = emptyList(),
    @SerialName("last_body") val lastBody: String? = null,
    @SerialName("last_from_staff") val lastFromStaff: Boolean? = null,
    @SerialName("last_at") val lastAt: String? = null,
    val waiting: Int = 0,
    val status: String? = null,
    @SerialName("status_at") val statusAt: String? = null,
    @SerialName("taken_by_name") val takenByName: String? = null,
    @SerialName("known_client") val knownClient: Boolean? = null,
) {
    /** The children's names joined with commas, null when none. */
    val kidsLine: String?
        get() = kids.map { it.name.trim() }.filter { it.isNotBlank() }
            .joinToString(", ").ifBlank { null }
}
