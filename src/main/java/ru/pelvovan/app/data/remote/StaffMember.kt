package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StaffMember(
    val id: String,
    val name: String = "",
    val phone: String = "",
    val roles: List<String> = emptyList(),
    @SerialName("current_role") val currentRole: String = "",
)
