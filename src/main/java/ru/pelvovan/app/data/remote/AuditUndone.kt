/*
 * Reply to an undo, carrying only a message that defaults to empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuditUndone(
    val message: String = "",
)
