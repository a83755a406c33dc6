/*
 * Recipient list read from the users key into items, with counts per audience that default to
 * zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportRecipients(
    @SerialName("users") val items: List<StaffMember> = emptyList(),
    val all: Int = 0,
    val clients: Int = 0,
    val coaches: Int = 0,
    val staff: Int = 0,
)
