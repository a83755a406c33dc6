/*
 * One athlete entry of a register; member defaults to true, planned to false, and left_on stays
 * null unless sent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterAthlete(
    val id: String,
    @SerialName("full_name") val fullName: String,
    val member: Boolean = true,
    val planned: Boolean = false,
    @SerialName("left_on") val leftOn: String? = null,
)
