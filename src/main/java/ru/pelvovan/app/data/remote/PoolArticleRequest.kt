/*
 * Body for saving an article.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * rubric_id is typed as JsonElement rather than String, so the caller can put any JSON value
 * there, including JsonNull, instead of only a string.
 */
@Serializable
data class PoolArticleRequest(
    val title: String,
    val lead: String,
    @SerialName("cover_id") val coverId: String?,
    val blocks: List<PoolArticleBlock>,
    val published: Boolean,
    @SerialName("rubric_id") val rubricId: JsonElement? = null,
)
