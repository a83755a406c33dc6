package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ручная запись на персональную тренировку. */
@Serializable
data class PersonalBookingRequest(
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String,
    @SerialName("client_name") val clientName: String,
    val people: Int = 1,
    val phone: String? = null,
    val note: String? = null,
)
