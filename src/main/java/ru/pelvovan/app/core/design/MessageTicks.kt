package ru.pelvovan.app.core.design

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/**
 * Статус своего сообщения: ✓ — отправлено, ✓✓ — прочитано (есть readAt или ackedAt).
 * При ackedAt дополнительно дописывается «понятно».
 */
fun ownMessageTicks(readAt: String?, ackedAt: String?): AnnotatedString = buildAnnotatedString {
    // An ack alone counts as seen, even without readAt.
    val seen = readAt != null || ackedAt != null
    append(" · ")
    withStyle(SpanStyle(color = if (seen) cyan600 else neutral500, fontSize = 12.sp)) {
        append(if (seen) "✓✓" else "✓")
    }
    // Appended outside the styled span, so it keeps the surrounding text style.
    if (ackedAt != null) append(" понятно")
}
