package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тело запроса с решением по заявке на сауну. */
@Serializable
data class SaunaDecisionRequest(
    val status: String,
    val note: String? = null,
    @SerialName("prepay_amount") val prepayAmount: Double? = null,
    @SerialName("no_prepay") val noPrepay: Boolean? = null,
)
