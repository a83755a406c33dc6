package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubricRemoved(
    val ok: Boolean = true,
    val archived: Boolean = false,
)
