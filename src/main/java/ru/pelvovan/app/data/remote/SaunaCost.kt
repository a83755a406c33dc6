package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Стоимость бронирования сауны. */
@Serializable
data class SaunaCost(
    val total: Double? = null,
    val prepay: Double? = null,
    @SerialName("prepay_paid") val prepayPaid: Boolean = false,
    @SerialName("on_site") val onSite: Double? = null,
)
