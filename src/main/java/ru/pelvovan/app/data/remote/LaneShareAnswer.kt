package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Дорожка, которую группа делит в час [when]. */
@Serializable
data class LaneShareAnswer(
    val `when`: String,
    val lane: Int,
    val group: String? = null,
)
