package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.surface

// Labelled news body input with a bold button, a focus-aware border and a
// hint or error note below it.
@Composable
private fun NewsBodyField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onBold: () -> Unit,
    label: String,
    hint: String?,
    error: String?,
    enabled: Boolean = true,
    minLines: Int = 6,
) {
    // The same source is passed to BasicTextField below, which is how its focus reaches the border
    // colour.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(poolCornerSmall)
    // Error outranks focus, so a field with an error keeps the magenta border even while the user
    // is typing in it.
    val borderColor =
        when {
            error != null -> magenta700
            focused -> cyan
            else -> divider
        }

    // Alpha only dims the label, button and field. Input is blocked separately by the enabled flag
    // given to the button and the field.
    Column(modifier = Modifier.alpha(if (enabled) 1f else 0.45f)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = ink.copy(alpha = 0.7f),
                fontSize = 12.sp,
                lineHeight = 15.sp,
                modifier = Modifier.weight(1f),
            )
            // The button gets no text. The caller must apply bold to its own value.
            PoolButton("Ж", onBold, PoolButtonVariant.Secondary, enabled = enabled, compact = true)
        }
        // With minLines = 1, one 21sp line plus 20dp of padding is about 41dp, so the 44dp floor
        // applies.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(shape)
                .background(surface)
                .border(1.dp, borderColor, shape)
                .padding(horizontal = 10.dp, vertical = 10.dp),
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                enabled = enabled,
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = ink,
                    fontSize = 16.sp,
                    lineHeight = 21.sp,
                ),
                singleLine = false,
                minLines = minLines,
                interactionSource = interaction,
                cursorBrush = SolidColor(cyan),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // An error replaces the hint rather than stacking under it. When both are null, no note
        // row is drawn.
        val note = error ?: hint
        if (note != null) {
            Text(
                text = note,
                color = if (error != null) magenta700 else neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 5.dp),
            )
        }
    }
}
