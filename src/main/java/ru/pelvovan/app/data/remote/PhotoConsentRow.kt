package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotoConsentRow(
    @SerialName("athlete_id") val athleteId: String = "",
    val name: String = "",
    @SerialName("group_name") val groupName: String? = null,
    val parent: String? = null,
    val phone: String? = null,
    val consent: Boolean? = null,
    @SerialName("answered_at") val answeredAt: String? = null,
    val source: String? = null,
)
