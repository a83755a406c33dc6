/*
 * Edit body: title and body are required, and images default to empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NewsEditRequest(
    val title: String,
    val body: String,
    val images: List<String> = emptyList(),
)
