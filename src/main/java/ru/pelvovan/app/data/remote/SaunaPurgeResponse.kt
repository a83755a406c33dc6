package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaPurgeResponse(
    val ok: Boolean = true,
    val removed: Int = 0,
)
