/*
 * News creation result: ok, plus the new id if one is given.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NewsCreated(
    val ok: Boolean = true,
    val id: String? = null,
)
