/*
 * News items list, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NewsList(
    val items: List<NewsItem> = emptyList(),
)
