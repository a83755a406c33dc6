package ru.pelvovan.app.ui.admin

import androidx.compose.ui.text.input.KeyboardType

/**
 * Поле анкеты: ключ, подпись и вид ввода — дата, телефон, выбор из [options] или текст;
 * [visibleIf] прячет поле, пока условие по введённому не выполнено; [fixedNote] — поле без правки.
 */
data class DocField(
    val key: String,
    val label: String,
    val placeholder: String = "",
    val date: Boolean = false,
    val phone: Boolean = false,
    val options: List<String>? = null,
    val keyboardType: KeyboardType = KeyboardType.Text,
    val hint: String? = null,
    val visibleIf: ((Map<String, String>) -> Boolean)? = null,
    val fixedNote: String? = null,
)
