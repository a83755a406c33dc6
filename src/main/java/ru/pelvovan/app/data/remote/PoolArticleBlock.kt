/*
 * One content block of an article; type is the only required key, and every other field stays null
 * when a block does not send it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolArticleBlock(
    val type: String,
    val text: String? = null,
    val items: List<String>? = null,
    val ordered: Boolean? = null,
    val id: String? = null,
    val caption: String? = null,
)
