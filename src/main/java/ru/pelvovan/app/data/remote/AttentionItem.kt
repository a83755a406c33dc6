package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Строка списка «На обзвон»: ребёнок, группа, контакт и пояснение. */
@Serializable
data class AttentionItem(
    @SerialName("athlete_id") val athleteId: String,
    val name: String = "",
    @SerialName("group_name") val groupName: String? = null,
    val phone: String? = null,
    val note: String? = null,
)
