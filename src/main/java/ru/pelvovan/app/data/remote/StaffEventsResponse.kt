package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Мероприятия для персонала. */
@Serializable
data class StaffEventsResponse(val items: List<StaffEvent> = emptyList())
