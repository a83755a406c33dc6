/*
 * Sauna calendar: rooms and their bookings, each list empty when its key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaCalendar(
    val rooms: List<SaunaRoomRef> = emptyList(),
    val items: List<SaunaBooking> = emptyList(),
)
