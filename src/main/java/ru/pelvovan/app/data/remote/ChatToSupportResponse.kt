/*
 * Reply holding only an ok flag, which defaults to true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatToSupportResponse(
    val ok: Boolean = true,
)
