/*
 * One sauna booking as the server sends it, used by both the calendar and the request list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required, so a booking without it fails to decode; any other absent key falls back to
 * empty text, zero or null.
 */
@Serializable
data class SaunaBooking(
    val id: String,
    @SerialName("room_id") val roomId: String = "",
    @SerialName("room_title") val roomTitle: String = "",
    val day: String = "",
    @SerialName("time_from") val timeFrom: String = "",
    val hours: Int = 0,
    val status: String = "",
    val name: String = "",
    val phone: String? = null,
    val email: String? = null,
    val adults: Int? = null,
    val kids: Int? = null,
    val people: Int = 0,
    val comment: String? = null,
    @SerialName("prepay_message") val prepayMessage: String? = null,
    val cost: SaunaCost? = null,
    val visits: Int = 0,
    @SerialName("series_id") val seriesId: String? = null,
    @SerialName("series_text") val seriesText: String? = null,
)
