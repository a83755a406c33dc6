package ru.pelvovan.app.ui.admin.sections

/** Фото в черновике новости: id файла на сервере, его тип и размер, если известны. */
data class DraftImage(val id: String, val mime: String? = null, val size: Long? = null)
