package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.StaffDocuments

/** Состояние анкеты ребёнка: загруженные документы, правки до сохранения, открытый файл. */
data class DocumentsState(
    val athleteId: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val documents: StaffDocuments? = null,
    val values: Map<String, String> = emptyMap(),
    val saving: Boolean = false,
    val notice: String? = null,
    val viewing: ViewedFile? = null,
)
