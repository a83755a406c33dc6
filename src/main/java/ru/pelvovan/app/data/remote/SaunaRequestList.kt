/*
 * Sauna request list: bookings, a new count and a prepay flag, all defaulted.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaRequestList(
    val items: List<SaunaBooking> = emptyList(),
    val new: Int = 0,
    val prepay: Boolean = false,
)
