package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Найденное одного вида; [more] — на сервере есть ещё (кнопка «Больше»). */
@Serializable
data class SearchGroup(
    val kind: String = "",
    val title: String = "",
    val items: List<SearchHit> = emptyList(),
    val more: Boolean = false,
)
