/*
 * Body for booking a sauna room.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * room_id, day, time_from and hours are required; adults defaults to 1 and kids to 0, and repeat
 * and force stay null unless set, with force a nullable Boolean rather than false.
 */
@Serializable
data class SaunaBookRequest(
    @SerialName("room_id") val roomId: String,
    val day: String,
    @SerialName("time_from") val timeFrom: String,
    val hours: Int,
    val adults: Int = 1,
    val kids: Int = 0,
    @SerialName("guest_name") val guestName: String? = null,
    @SerialName("guest_phone") val guestPhone: String? = null,
    @SerialName("guest_email") val guestEmail: String? = null,
    val comment: String? = null,
    val repeat: SaunaRepeat? = null,
    val force: Boolean? = null,
)
