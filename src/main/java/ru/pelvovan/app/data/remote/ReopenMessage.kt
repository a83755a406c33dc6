package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Строка текста в ответах про возврат больничного на проверку. */
@Serializable
data class ReopenMessage(val text: String? = null)
