package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SlotRequest(
    val kind: String? = null,
    val lane: Int? = null,
    val share: Boolean? = null,
)
