/*
 * Client creation result, in which the id, password and parent fields may be null. athleteCreated
 * defaults to true, so an absent key reads as created, while enrolled defaults to false.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewClientResponse(
    @SerialName("athlete_id") val athleteId: String? = null,
    val password: String? = null,
    @SerialName("parent_phone") val parentPhone: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
    val enrolled: Boolean = false,
    @SerialName("athlete_created") val athleteCreated: Boolean = true,
)
