/*
 * Request body that lists rubric ids; the list is required and has no default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubricOrder(
    val ids: List<String>,
)
