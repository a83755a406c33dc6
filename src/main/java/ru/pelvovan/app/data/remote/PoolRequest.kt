package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PoolRequest(
    val id: String,
    val kind: String = "",
    val who: String = "",
    @SerialName("by_coach") val byCoach: Boolean = false,
    val absence: Boolean = false,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("series_from") val seriesFrom: String? = null,
    val comment: String? = null,
    val payload: JsonElement? = null,
    @SerialName("has_twins") val hasTwins: Boolean = false,
    @SerialName("asks_first_month") val asksFirstMonth: Boolean = false,
)
