/*
 * One audit log entry: what was done, on what subject, by whom and when, with the raw payload kept
 * as an undecoded JsonElement. undone_at and undone_name record an undo that already happened.
 * can_undo (false by default) and undo_refusal tell whether undo is offered. Only id is required
 * when decoding.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AuditEntry(
    val id: String,
    val action: String = "",
    val title: String = "",
    val subject: String? = null,
    val payload: JsonElement? = null,
    @SerialName("actor_name") val actorName: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("undone_at") val undoneAt: String? = null,
    @SerialName("undone_name") val undoneName: String? = null,
    @SerialName("can_undo") val canUndo: Boolean = false,
    @SerialName("undo_refusal") val undoRefusal: String? = null,
)
