/*
 * A makeup credit in which only id is required; reason, missed-on and valid-until are optional
 * server strings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MakeupCredit(
    val id: String,
    val reason: String? = null,
    @SerialName("missed_on") val missedOn: String? = null,
    @SerialName("valid_until") val validUntil: String? = null,
)
