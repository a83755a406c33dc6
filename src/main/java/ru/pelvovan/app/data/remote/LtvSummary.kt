package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LtvSummary(
    val average: Double = 0.0,
    val families: Int = 0,
)
