package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartRange(
    val min: String = "",
    val max: String = "",
)
