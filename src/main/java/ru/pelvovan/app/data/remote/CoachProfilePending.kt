/*
 * Profile submission awaiting review: its required id, the submitted CoachProfileData, and which
 * fields were already reviewed.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachProfilePending(
    val id: String,
    val data: CoachProfileData? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("reviewed_fields") val reviewedFields: List<String> = emptyList(),
)
