/*
 * Serializable hint: kind defaults to "none", text and family may be null, and similar defaults to
 * an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AdminFamilyHint(
    val kind: String = "none",
    val text: String? = null,
    val family: HintFamily? = null,
    val similar: List<HintFamily> = emptyList(),
)
