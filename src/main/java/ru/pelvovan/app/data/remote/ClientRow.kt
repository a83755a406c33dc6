/*
 * Client row with a required id, optional last and first names, and a phone. athletes is nullable
 * and null by default, unlike family, which defaults to an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientRow(
    val id: String,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    val phone: String = "",
    val athletes: List<ClientAthlete>? = null,
    val family: List<FamilyMember> = emptyList(),
)
