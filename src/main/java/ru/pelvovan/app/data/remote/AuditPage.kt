/*
 * One page of audit entries with an optional next string, which is null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuditPage(
    val items: List<AuditEntry> = emptyList(),
    val next: String? = null,
)
