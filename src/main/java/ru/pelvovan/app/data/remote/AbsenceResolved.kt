/*
 * Reply to resolving an absence; outcome_title maps to outcomeTitle, and either field may be
 * absent from the JSON.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbsenceResolved(
    val ok: Boolean = true,
    @SerialName("outcome_title") val outcomeTitle: String? = null,
)
