/*
 * One chat message; id is read through IdText, so a numeric JSON id decodes as its text, for
 * example 17 becomes "17".
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class GroupChatMessage(
    @Serializable(with = IdText::class) val id: String = "",
    val body: String = "",
    val author: String? = null,
    val mine: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)
