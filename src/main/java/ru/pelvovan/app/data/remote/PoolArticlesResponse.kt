package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolArticlesResponse(
    val items: List<PoolArticleRow> = emptyList(),
)
