/*
 * Reply after a coach adds a child: created id, group name, warnings and an optional
 * CoachFamilyHint.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachSignupCreated(
    val ok: Boolean = true,
    val id: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("added_by") val addedBy: String? = null,
    val warnings: List<String> = emptyList(),
    val family: CoachFamilyHint? = null,
)
