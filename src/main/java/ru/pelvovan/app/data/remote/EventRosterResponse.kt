/*
 * Event roster reply: a list of EventMember, empty when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EventRosterResponse(val items: List<EventMember> = emptyList())
