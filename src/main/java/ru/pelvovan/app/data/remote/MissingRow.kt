package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MissingRow(
    val id: String,
    val name: String = "",
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("parent_phone") val parentPhone: String? = null,
    @SerialName("no_cert") val noCert: Boolean = false,
    @SerialName("no_docs") val noDocs: Boolean = false,
    val unpaid: Boolean = false,
    val unbilled: Boolean = false,
    @SerialName("unpaid_months") val unpaidMonths: List<String>? = null,
    val owed: Double? = null,
    @SerialName("paid_to") val paidTo: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    @SerialName("cert_valid_to") val certValidTo: String? = null,
    val cleared: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
    val gone: Boolean = false,
    @SerialName("expelled_on") val expelledOn: String? = null,
    @SerialName("reminded_cert") val remindedCert: String? = null,
    @SerialName("reminded_docs") val remindedDocs: String? = null,
    @SerialName("reminded_payment") val remindedPayment: String? = null,
)
