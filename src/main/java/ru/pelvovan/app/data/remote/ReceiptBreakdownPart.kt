package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptBreakdownPart(
    val sign: String = "+",
    val label: String = "",
    val note: String? = null,
    val amount: Double = 0.0,
)
