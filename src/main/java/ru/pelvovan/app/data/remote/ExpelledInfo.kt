/*
 * Expulsion details: time, reason and group name, each null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExpelledInfo(
    val at: String? = null,
    val reason: String? = null,
    @SerialName("group_name") val groupName: String? = null,
)
