/*
 * Broadcast reply with the number sent, zero if the server omits it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BroadcastResponse(val sent: Int = 0)
