package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Guardian(
    val id: String = "",
    val name: String = "",
    val phone: String? = null,
)
