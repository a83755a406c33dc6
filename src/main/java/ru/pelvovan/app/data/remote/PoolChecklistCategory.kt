/*
 * A titled checklist category with its item strings; both default to empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolChecklistCategory(
    val title: String = "",
    val items: List<String> = emptyList(),
)
