package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only group_id is required when decoding; every other field falls back to its default when its
 * key is absent.
 */
@Serializable
data class GroupChatItem(
    @SerialName("group_id") val groupId: String,
    @SerialName("group_name") val groupName: String = "",
    val label: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    val kids: List<String> = emptyList(),
    @SerialName("last_body") val lastBody: String? = null,
    @SerialName("last_author") val lastAuthor: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
    val unread: Int = 0,
)
