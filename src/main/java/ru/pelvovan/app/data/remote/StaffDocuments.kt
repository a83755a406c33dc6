/*
 * An athlete's documents as staff see them: field values as a string map, timestamps, a pending
 * request, a sibling flag and the kinds. Only athlete is required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StaffDocuments(
    val athlete: DocumentsAthlete,
    val data: Map<String, String> = emptyMap(),
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("archived_at") val archivedAt: String? = null,
    @SerialName("pending_request") val pendingRequest: PendingRequest? = null,
    @SerialName("from_sibling") val fromSibling: Boolean = false,
    val kinds: List<DocumentKind> = emptyList(),
)
