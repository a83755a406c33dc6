package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Занятие, которое тренер ведёт сейчас. */
@Serializable
data class StaffBoardSession(
    val group: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
)
