/*
 * Staff event list, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StaffEventsResponse(val items: List<StaffEvent> = emptyList())
