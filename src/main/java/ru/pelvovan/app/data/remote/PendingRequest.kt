package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PendingRequest(
    val kind: String = "",
    val group: String? = null,
)
