package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportRecipients(
    val items: List<StaffMember> = emptyList(),
)
