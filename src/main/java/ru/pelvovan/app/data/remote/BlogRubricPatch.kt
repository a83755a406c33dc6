/*
 * Partial rubric update; both fields default to null, so a caller can set just one of them.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlogRubricPatch(
    val title: String? = null,
    @SerialName("archive_restore") val archiveRestore: Boolean? = null,
)
