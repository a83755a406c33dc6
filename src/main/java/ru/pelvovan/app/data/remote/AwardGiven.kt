package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AwardGiven(
    val id: String,
    val reason: String = "",
    val spent: Boolean = false,
)
