package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Свой запрос доступа к ребёнку, отправленный основному родителю. */
@Serializable
data class GuardianAsked(
    val id: String = "",
    @SerialName("athlete_id") val athleteId: String = "",
    val text: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    val expired: Boolean = false,
)
