/*
 * Nominations with optional rules text; the list is empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NominationsResponse(
    val items: List<Nomination> = emptyList(),
    val rules: String? = null,
)
