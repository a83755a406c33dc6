/*
 * Move result: ok, plus how many people were notified.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoveInResponse(
    val ok: Boolean = true,
    val notified: Int = 0,
)
