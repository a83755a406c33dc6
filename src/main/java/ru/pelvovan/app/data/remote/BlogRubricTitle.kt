/*
 * Request body that carries only a required rubric title.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubricTitle(
    val title: String,
)
