package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AbsencePending(
    val id: String = "",
    val at: String? = null,
    val note: String? = null,
)
