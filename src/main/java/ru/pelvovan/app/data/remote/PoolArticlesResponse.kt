/*
 * Article rows with the block-type map and rubric options that come alongside them.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to empty when its key is missing.
 */
@Serializable
data class PoolArticlesResponse(
    val items: List<PoolArticleRow> = emptyList(),
    @SerialName("block_types") val blockTypes: Map<String, String> = emptyMap(),
    val rubrics: List<BlogRubricOption> = emptyList(),
)
