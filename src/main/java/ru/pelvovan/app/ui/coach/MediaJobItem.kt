package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.PickedFile

/** Один файл задания; [id] может отсутствовать. */
data class MediaJobItem(
    val file: PickedFile,
    val id: String? = null,
)
