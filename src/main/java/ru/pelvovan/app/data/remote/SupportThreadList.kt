package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportThreadList(
    val items: List<SupportThread> = emptyList(),
)
