/*
 * Serializable pending absence entry; SerialName maps the snake_case JSON keys onto camelCase
 * fields, and a missing by_me decodes as false.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbsencePending(
    val id: String = "",
    val at: String? = null,
    val note: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("by_me") val byMe: Boolean = false,
)
