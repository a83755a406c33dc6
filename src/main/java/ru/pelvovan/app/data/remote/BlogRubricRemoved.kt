/*
 * Reply to removing a rubric: a deactivated flag and an article count.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubricRemoved(
    val deactivated: Boolean = false,
    val articles: Int = 0,
)
