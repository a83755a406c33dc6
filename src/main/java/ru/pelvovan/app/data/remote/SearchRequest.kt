/*
 * Search body: the required text q, plus optional about, limit and only fields.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SearchRequest(
    val q: String,
    val about: String? = null,
    val limit: Int? = null,
    val only: String? = null,
)
