package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Закрытие бассейна в этот день: что и на какое время. */
@Serializable
data class LanesClosure(
    val title: String = "",
    val period: String = "",
)
