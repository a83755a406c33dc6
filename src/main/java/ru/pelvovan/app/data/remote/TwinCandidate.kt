package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TwinCandidate(
    @SerialName("athlete_id") val athleteId: String,
    val name: String = "",
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("account_no") val accountNo: Int? = null,
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("parent_phone") val parentPhone: String? = null,
    @SerialName("owner_id") val ownerId: String? = null,
    val groups: String? = null,
    @SerialName("same_family") val sameFamily: Boolean = false,
    val waiting: Boolean = false,
)
