package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** What the pool knows of the family: kind "none" when nothing, and a line for the coach. */
@Serializable
data class CoachFamilyHint(
    val kind: String = "none",
    val text: String? = null,
)
