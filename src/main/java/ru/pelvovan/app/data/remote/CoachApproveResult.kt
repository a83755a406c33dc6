/*
 * Reply to a coach approval: an ok flag, the athlete id, and whether a family was created or
 * chosen. It also carries optional password, parent phone, parent name and group strings. Every
 * field has a default, so missing keys decode as null, false or true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachApproveResult(
    val ok: Boolean = true,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("family_created") val familyCreated: Boolean = false,
    @SerialName("family_chosen") val familyChosen: Boolean = false,
    val password: String? = null,
    @SerialName("parent_phone") val parentPhone: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
    val group: String? = null,
)
