/*
 * Builds the shown text together with a two-way cursor offset mapping, so the caret stays in place
 * around the inserted colon.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Маска времени: «1830» показывается как «18:30». Влияет только на вид,
 *  само введённое значение остаётся без двоеточия. */
internal object TimeMask : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        // Up to two digits contain no colon, so the text and offsets pass through unchanged.
        if (digits.length <= 2) return TransformedText(text, OffsetMapping.Identity)
        val shown = digits.take(2) + ":" + digits.drop(2)
        val mapping = object : OffsetMapping {
            // Raw offsets beyond two shift right by one for the colon; in 1830, offset 4 maps to 5
            // in 18:30.
            override fun originalToTransformed(offset: Int) = if (offset <= 2) offset else offset + 1
            override fun transformedToOriginal(offset: Int) = (if (offset <= 2) offset else offset - 1).coerceIn(0, digits.length)
        }
        return TransformedText(AnnotatedString(shown), mapping)
    }
}
