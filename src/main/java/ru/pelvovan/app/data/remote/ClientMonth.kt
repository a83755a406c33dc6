package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientMonth(
    val month: String,
    val billed: Double = 0.0,
    @SerialName("paid_status") val paidStatus: String? = null,
    @SerialName("paid_on") val paidOn: String? = null,
    @SerialName("paid_amount") val paidAmount: Double? = null,
    val held: Int = 0,
    val attended: Int = 0,
    val current: Boolean = false,
    @SerialName("dispute_open") val disputeOpen: Boolean = false,
    @SerialName("cert_required") val certRequired: Boolean = false,
    @SerialName("cert_state") val certState: String? = null,
    @SerialName("cert_valid_to") val certValidTo: String? = null,
)
