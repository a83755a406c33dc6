/*
 * Group members reply: GroupMember items and an optional payMonth string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupMembersResponse(
    val items: List<GroupMember> = emptyList(),
    @SerialName("pay_month") val payMonth: String? = null,
)
