/*
 * A full article with its ordered content blocks, as returned by the server.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required on decode; blocks keeps the server's order, and rubric_id and rubric are
 * both optional.
 */
@Serializable
data class PoolArticle(
    val id: String,
    val title: String = "",
    val lead: String = "",
    val cover: MediaFile? = null,
    val blocks: List<PoolArticleBlock> = emptyList(),
    val published: Boolean = false,
    @SerialName("rubric_id") val rubricId: String? = null,
    val rubric: BlogRubric? = null,
)
