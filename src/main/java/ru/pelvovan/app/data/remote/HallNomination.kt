package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Номинация зала славы. */
@Serializable
data class HallNomination(
    val id: String,
    val code: String,
    val title: String,
    val icon: String? = null,
)
