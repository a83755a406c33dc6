package ru.pelvovan.app.ui.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Маска даты рождения: введённые цифры показываются с разделителями
// через birthShown, само значение остаётся без них.
internal object BirthMask : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val shown = birthShown(digits)
        val mapping = object : OffsetMapping {
            // The mapping expects one separator after the second digit and another after the
            // fourth. For example, offset 5 maps to 7. The result is clamped to the shown length,
            // since that length comes from birthShown.
            override fun originalToTransformed(offset: Int): Int =
                (if (offset <= 2) offset else if (offset <= 4) offset + 1 else offset + 2)
                    .coerceIn(0, shown.length)
            // This reverses the shift. For example, shown offsets 5 and 6 both map to 4, and the
            // result is clamped to the digit count.
            override fun transformedToOriginal(offset: Int): Int =
                (if (offset <= 2) offset else if (offset <= 5) offset - 1 else offset - 2)
                    .coerceIn(0, digits.length)
        }
        return TransformedText(AnnotatedString(shown), mapping)
    }
}

/** Цифры даты рождения (ДДММГГГГ, до 8) в виде «ДД.ММ.ГГГГ» по мере ввода. */
internal fun birthShown(digits: String): String = buildString {
    digits.forEachIndexed { i, c ->
        if (i == 2 || i == 4) append('.')
        append(c)
    }
}

/** Дата для сервера «ГГГГ-ММ-ДД»; null, если цифр меньше восьми или такой даты нет. */
internal fun birthForServer(digits: String): String? {
    if (digits.length != 8) return null
    val iso = "${digits.substring(4)}-${digits.substring(2, 4)}-${digits.substring(0, 2)}"
    return runCatching { java.time.LocalDate.parse(iso) }.getOrNull()?.let { iso }
}
