/*
 * Hall title: id and title are required; athleteName defaults to empty while athleteId is
 * nullable, as are icon, group and season.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HallTitle(
    val id: String,
    val title: String,
    val nomination: String = "",
    val icon: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    val season: String? = null,
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("athlete_id") val athleteId: String? = null,
)
