/*
 * Editable stage where minutes is a string, so it can be left empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolStageForm(
    val title: String = "",
    val minutes: String = "",
    val text: String = "",
)
