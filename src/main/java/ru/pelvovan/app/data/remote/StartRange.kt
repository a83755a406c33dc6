package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartRange(
    val from: String? = null,
    val to: String? = null,
)
