/*
 * Shows up to ten raw digits as +7-XXX-XXX-XX-XX without changing the stored value; PhoneOffsets
 * maps cursor positions between the two.
 */
package ru.pelvovan.app.core.design

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object PhoneMask : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val d = text.text            // до 10 цифр
        val out = StringBuilder("+7-")
        // Dashes go before indices 3, 6 and 8, so 9161234567 becomes +7-916-123-45-67.
        d.forEachIndexed { i, c ->
            if (i == 3 || i == 6 || i == 8) out.append('-')
            out.append(c)
        }
        return TransformedText(AnnotatedString(out.toString()), PhoneOffsets)
    }
}
