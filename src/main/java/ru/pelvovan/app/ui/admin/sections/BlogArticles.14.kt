package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Cyan
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.Surface

@Composable
private fun ArticleTextField(
    text: String,
    onChange: (String) -> Unit,
    max: Int,
    placeholder: String,
    hint: String?,
    minLines: Int,
    enabled: Boolean,
) {
    // Держим курсор/выделение локально: так кнопка форматирования «Ж» видит выделенный
    // фрагмент и может обернуть его в тег. Наружу (в редактор) уходит только текст.
    val state = remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    // Keeps the local value only while its text matches the caller's text, so the selection
    // survives. Any outside change resets the cursor to the end: if the caller turns "abc" into
    // "ab", the cursor lands at 2.
    val field = if (state.value.text == text) state.value
    else TextFieldValue(text, TextRange(text.length))
    val linking = remember { mutableStateOf<LinkAsk?>(null) }
    // The field shares this source so the border turns Cyan while it has focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val border = if (focused) Cyan else Divider
    val shape = RoundedCornerShape(PoolCornerSmall)
    // Rebuilt whenever field changes, so the handler always gets the value currently on screen as
    // the previous value.
    val change: (TextFieldValue) -> Unit = remember(field, max, onChange) {
        { next -> onValueChange(max, field, onChange, state, next) }
    }
    // Formatting edits apply only if the result fits in max characters; a longer result is dropped
    // and the text stays as it was. The selection is set to the edit's start and end.
    val mark: (MarkEdit) -> Unit = remember(change, max) {
        { edit ->
            if (edit.text.length <= max) change(TextFieldValue(edit.text, TextRange(edit.start, edit.end)))
        }
    }
    // When disabled, the toolbar, field and hint are all dimmed together.
    Column(
        modifier = Modifier.alpha(if (enabled) 1f else 0.45f),
    ) {
        // Панель форматирования: «Ж» — жирный, «К» — курсив, «Ссылка» открывает диалог ссылки.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End)) {
            PoolButton(
                text = "Ж", onClick = { boldSelection(mark, field, field.selection) },
                variant = PoolButtonVariant.Secondary, enabled = enabled, compact = true,
            )
            PoolButton(
                text = "К", onClick = { italicSelection(mark, field, field.selection) },
                variant = PoolButtonVariant.Secondary, enabled = enabled, compact = true,
            )
            // These min and max are the selection bounds, ordered even when the selection runs
            // right to left. This max is not the length limit.
            PoolButton(
                text = "Ссылка", onClick = {
                    val min = field.selection.min
                    val max = field.selection.max
                    linking.value = linkAsk(field.text, min, max)
                },
                variant = PoolButtonVariant.Secondary, enabled = enabled, compact = true,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(shape)
                .background(Surface)
                .border(1.dp, border, shape)
                .padding(horizontal = 10.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicTextField(
                value = field,
                onValueChange = change,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = Ink,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Justify,               // ровный правый край
                    lineHeight = 21.sp,
                    hyphens = Hyphens.Auto,
                ),
                cursorBrush = SolidColor(Cyan),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                minLines = minLines,
                interactionSource = interaction,
            )
            // The placeholder is drawn over the empty field in the same box, on one line, and cut
            // with an ellipsis if too long.
            if (field.text.isEmpty()) {
                Text(
                    placeholder,
                    color = Ink.copy(alpha = 0.65f),
                    fontSize = 16.sp,
                    lineHeight = 21.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // With no hint, no space is kept below the field.
        if (hint != null) {
            Text(
                hint,
                modifier = Modifier.padding(top = 5.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
    }

    // The dialog stays open while linking holds a request; dismissing clears it. The confirm
    // handler receives the field as it is now, plus the request captured when the button was
    // pressed.
    linking.value?.let { asked ->
        LinkDialog(
            label = asked.label,
            onDismiss = { linking.value = null },
            onConfirm = { label, url -> linkConfirmed(field, asked, mark, linking, label, url) },
        )
    }
}
