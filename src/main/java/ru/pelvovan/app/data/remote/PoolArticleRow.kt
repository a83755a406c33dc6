/*
 * A list-view summary of an article, without its blocks.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; without_rubric is a separate flag next to the nullable rubric_id and
 * rubric, and updated_at and updated_by are kept as raw strings from the server.
 */
@Serializable
data class PoolArticleRow(
    val id: String,
    val title: String = "",
    val lead: String = "",
    val cover: MediaFile? = null,
    val published: Boolean = false,
    @SerialName("rubric_id") val rubricId: String? = null,
    val rubric: BlogRubric? = null,
    @SerialName("without_rubric") val withoutRubric: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("updated_by") val updatedBy: String? = null,
)
