package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReopenResult(
    val toast: String? = null,
    @SerialName("left_to_check") val leftToCheck: List<String> = emptyList(),
    val receipts: RecalcManual? = null,
)
