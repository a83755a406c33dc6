package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** «На обзвон»: не продлившие абонемент и переставшие ходить. */
@Serializable
data class AttentionResponse(
    val expired: List<AttentionItem> = emptyList(),
    val gone: List<AttentionItem> = emptyList(),
)
