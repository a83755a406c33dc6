package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupMembersResponse(val items: List<GroupMember> = emptyList())
