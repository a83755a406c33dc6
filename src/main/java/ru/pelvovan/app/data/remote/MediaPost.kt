package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaPost(
    val id: String,
    val text: String? = null,
    val files: List<MediaFile> = emptyList(),
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("author_name") val authorName: String? = null,
    val personal: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("visible_until") val visibleUntil: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("group_id") val groupId: String? = null,
)
