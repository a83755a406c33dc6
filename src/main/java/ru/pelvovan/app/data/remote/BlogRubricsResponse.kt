/*
 * Wrapper for the rubric list, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubricsResponse(
    val items: List<BlogRubric> = emptyList(),
)
