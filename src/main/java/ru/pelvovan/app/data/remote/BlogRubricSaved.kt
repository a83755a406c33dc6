package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubricSaved(
    val ok: Boolean = true,
    val rubric: BlogRubric? = null,
)
