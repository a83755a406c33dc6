/*
 * Athlete row for documents: a required id, an optional group and a numeric account number.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocumentsAthlete(
    val id: String,
    val name: String = "",
    val group: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
)
