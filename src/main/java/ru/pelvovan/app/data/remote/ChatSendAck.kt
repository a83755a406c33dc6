/*
 * Send acknowledgement whose ok flag decodes as true when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendAck(
    val ok: Boolean = true,
)
