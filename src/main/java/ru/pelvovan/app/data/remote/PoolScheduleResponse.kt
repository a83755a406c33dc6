package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolScheduleResponse(
    val items: List<PoolScheduleItem> = emptyList(),
)
