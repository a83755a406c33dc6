/*
 * Events list reply: EventItem entries, empty when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EventsResponse(val items: List<EventItem> = emptyList())
