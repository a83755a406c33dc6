/*
 * Reply holding the saved rubric, which is required, and a restored flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubricSaved(
    val rubric: BlogRubric,
    val restored: Boolean = false,
)
