/*
 * Group shown on a card: a required id, a name, and an optional coach name and schedule line read
 * from snake_case keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CardGroup(
    val id: String,
    val name: String = "",
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("schedule_line") val scheduleLine: String? = null,
)
