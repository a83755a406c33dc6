/*
 * Family hint: user id, name, an optional phone, and children as a list of strings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HintFamily(
    @SerialName("user_id") val userId: String = "",
    val name: String = "",
    val phone: String? = null,
    val children: List<String> = emptyList(),
)
