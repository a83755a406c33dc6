package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Семья, написавшая администратору из кабинета: последнее сообщение и ждёт ли ответа. */
@Serializable
data class ChatClientRow(
    @SerialName("client_id") val clientId: String = "",
    val name: String = "",
    val children: List<String> = emptyList(),
    @SerialName("last_text") val lastText: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
    val waiting: Boolean = false,
)
