package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SickCells(
    val months: List<SickMonthPart> = emptyList(),
    val max: Int = 0,
)
