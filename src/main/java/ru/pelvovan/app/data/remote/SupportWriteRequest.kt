/*
 * Support message body: to and text are required, and user id is optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportWriteRequest(
    val to: String,
    @SerialName("user_id") val userId: String? = null,
    val text: String,
)
