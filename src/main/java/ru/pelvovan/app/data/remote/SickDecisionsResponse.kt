/*
 * Sick-decisions payload. An absent period or restorations decodes to an empty object, while an
 * absent queue or group id stays null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SickDecisionsResponse(
    val period: SickPeriod = SickPeriod(),
    @SerialName("group_id") val groupId: String? = null,
    val queue: SickQueue? = null,
    val restorations: SickRestorations = SickRestorations(),
    val groups: List<SickGroup> = emptyList(),
)
