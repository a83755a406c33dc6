package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Состав записавшихся на мероприятие. */
@Serializable
data class EventRosterResponse(val items: List<EventMember> = emptyList())
