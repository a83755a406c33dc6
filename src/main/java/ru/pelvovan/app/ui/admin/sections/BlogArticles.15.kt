package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField

private fun readTextValue(state: androidx.compose.runtime.MutableState<TextFieldValue>) = state.value

private fun writeTextValue(
    state: androidx.compose.runtime.MutableState<TextFieldValue>,
    value: TextFieldValue,
) { state.value = value }

private fun readLink(state: androidx.compose.runtime.MutableState<LinkAsk?>) = state.value

private fun writeLink(state: androidx.compose.runtime.MutableState<LinkAsk?>, ask: LinkAsk?) { state.value = ask }

private fun readFocused(focused: State<Boolean>) = focused.value

// Обрезает текст до max, сдвигая выделение внутрь оставшейся части; наружу отдаёт только
// реально изменившийся текст.
private fun capTextChange(
    max: Int,
    shown: TextFieldValue,
    onChange: (String) -> Unit,
    valueState: androidx.compose.runtime.MutableState<TextFieldValue>,
    next: TextFieldValue,
) {
    // Text past max is cut and both selection ends are clamped to max. With max 5, "abcdefg" and
    // the caret at 7, the result is "abcde" with the caret at 5.
    val capped = if (next.text.length > max) {
        TextFieldValue(
            text = next.text.take(max),
            selection = TextRange(minOf(next.selection.start, max), minOf(next.selection.end, max)),
        )
    } else next
    writeTextValue(valueState, capped)
    // Caller hears only about real text edits, so moving the caret or selection stores the value
    // without calling onChange.
    if (capped.text != shown.text) onChange(capped.text)
}

private fun boldMark(mark: (MarkEdit) -> Unit, shown: TextFieldValue, sel: TextRange) = mark(toggleMark(shown.text, sel.start, sel.end, "**"))

private fun italicMark(mark: (MarkEdit) -> Unit, shown: TextFieldValue, sel: TextRange) = mark(toggleMark(shown.text, sel.start, sel.end, "*"))

private fun insertLink(
    shown: TextFieldValue,
    ask: LinkAsk,
    mark: (MarkEdit) -> Unit,
    linking: androidx.compose.runtime.MutableState<LinkAsk?>,
    label: String,
    url: String,
) {
    // The dialog state is cleared first, so it closes whichever way the edit goes.
    linking.value = null
    // Границы из запроса приводим к текущей длине текста.
    val text = shown.text
    val start = ask.start.coerceIn(0, text.length)
    // end is never below start, so substring cannot fail even if the stored range is stale or
    // reversed.
    val end = ask.end.coerceIn(start, text.length)
    val link = "[$label]($url)"
    val next = text.substring(0, start) + link + text.substring(end)
    // Каретка — сразу за ссылкой.
    mark(MarkEdit(next, start + link.length, start + link.length))
}

// Сжимает выделение до непробельных краёв; подпись для диалога — через linkLabel.
private fun linkAsk(text: String, start: Int, end: Int): LinkAsk {
    val selStart = start.coerceIn(0, text.length)
    val selEnd = end.coerceIn(selStart, text.length)
    var left = selStart
    var right = selEnd
    // Whitespace at both edges is left out of the link. Selecting 0..5 in "  ab " gives the range
    // 2..4, so the surrounding spaces stay outside the brackets.
    while (left < right && text[left].isWhitespace()) left++
    while (right > left && text[right - 1].isWhitespace()) right--
    val selected = text.substring(left, right)
    return LinkAsk(left, right, linkLabel(selected))
}

@Composable
private fun LinkDialog(initialLabel: String, onDismiss: () -> Unit, onInsert: (label: String, url: String) -> Unit) {
    var label by remember { mutableStateOf(initialLabel) }
    var url by remember { mutableStateOf("") }
    var urlError by remember { mutableStateOf<String?>(null) }
    PoolDialog(
        title = "Ссылка",
        onDismiss = onDismiss,
        actions = {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
            val insertNamedLink = androidx.compose.runtime.remember(onInsert) {
                {
                    // linkUrl возвращает null, если адрес не годится для ссылки.
                    val address = linkUrl(url)
                    // A rejected address keeps the dialog open with an error and inserts nothing.
                    if (address == null) urlError = "Адрес — как в браузере: https://club.example/raspisanie"
                    else onInsert(linkLabel(label), address)
                }
            }
            PoolButton("Вставить", insertNamedLink, enabled = label.isNotBlank() && url.isNotBlank())
        },
    ) {
        // The label is capped at 200 characters, and any edit clears the address error.
        PoolField(
            label, { label = it.take(200); urlError = null },
            "Текст ссылки", "расписание тренировок",
        )
        Spacer(Modifier.height(12.dp))
        // The address is trimmed as it is typed, so surrounding spaces never reach linkUrl.
        PoolField(
            url, { url = it.trim(); urlError = null }, "Адрес", "https://…",
            keyboardType = KeyboardType.Uri,
            hint = "Ссылка откроется у родителя в браузере",
            error = urlError,
        )
    }
}
