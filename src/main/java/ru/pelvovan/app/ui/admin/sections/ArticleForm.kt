package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

/** Форма статьи блога; [next] — ключ следующего нового блока. */
@Serializable
data class ArticleForm(
    val title: String = "",
    val lead: String = "",
    val coverId: String? = null,
    val blocks: List<BlockForm> = emptyList(),
    val published: Boolean = false,
    val next: Int = 0,
    val rubricId: String? = null,
)

/** Блок статьи в форме: у списка пункты — строки [text], у картинки — [imageId] и подпись. */
@Serializable
data class BlockForm(
    val key: Int,
    val type: String,
    val text: String = "",
    val ordered: Boolean = false,
    val imageId: String? = null,
    val caption: String = "",
)
