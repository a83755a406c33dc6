/*
 * Minimal rubric choice of an id and a title, with the title empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubricOption(
    val id: String,
    val title: String = "",
)
