package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

/** Черновик карточки направления; media — id файлов по порядку. */
@Serializable
internal data class DirectionForm(
    val title: String = "",
    val description: String = "",
    val media: List<String> = emptyList(),
    val active: Boolean = true,
    val linkTitle: String = "",
    val linkUrl: String = "",
)
