/*
 * Body sending one chat message as required text.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatSend(
    val text: String,
)
