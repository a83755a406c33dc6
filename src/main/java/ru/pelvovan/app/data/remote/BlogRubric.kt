/*
 * Blog rubric with counts of articles and published articles; archived defaults to false and
 * active defaults to true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubric(
    val id: String,
    val title: String = "",
    val articles: Int = 0,
    val published: Int = 0,
    val archived: Boolean = false,
    val active: Boolean = true,
)
