/*
 * One search result; a missing target decodes to an empty SearchTarget and is never null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SearchHit(
    val title: String = "",
    val subtitle: String? = null,
    val phone: String? = null,
    val target: SearchTarget = SearchTarget(),
)
