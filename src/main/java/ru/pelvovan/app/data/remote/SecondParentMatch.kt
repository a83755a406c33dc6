package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `details` ответа 409 `second_parent`/`same_person`. */
@Serializable
data class SecondParentMatch(
    val reason: String = "",
    @SerialName("can_ask") val canAsk: Boolean = false,
    val child: String? = null,
    val gender: String? = null,
    val text: String = "",
    val message: String = "",
)
