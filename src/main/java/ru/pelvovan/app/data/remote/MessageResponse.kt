/*
 * How many messages were sent, zero when the sent key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(val sent: Int = 0)
