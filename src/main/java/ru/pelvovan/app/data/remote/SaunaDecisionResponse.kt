package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaDecisionResponse(
    val ok: Boolean = true,
    val status: String? = null,
)
