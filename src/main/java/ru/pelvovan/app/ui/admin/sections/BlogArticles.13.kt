package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolCornerSmall

/**
 * This order is the row order in the dialog. Each string is the key into titles and BLOCK_HINTS
 * and is the value passed to onPick.
 */
private val BLOCK_TYPES = listOf("h2", "h3", "p", "list", "quote", "image")

/** Диалог выбора типа блока (PoolDialog). */
@Composable
private fun AddBlockDialog(
    titles: Map<String, String>,
    imagesFull: Boolean,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    PoolDialog(
        title = "Добавить блок",
        onDismiss = onDismiss,
        confirm = { PoolButton(text = "Отмена", onClick = onDismiss, variant = PoolButtonVariant.Secondary) },
    ) {
        BLOCK_TYPES.forEach { type ->
            // Image blocks are unavailable once the article has reached its image limit
            val disabled = type == "image" && imagesFull
            // Clip comes before clickable so the press ripple stays inside the rounded corners.
            // Padding comes last, so the padded area is tappable too. Alpha only dims the row; the
            // disabled state comes from clickable(enabled).
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(poolCornerSmall))
                    .clickable(enabled = !disabled) { onPick(type) }
                    .alpha(if (disabled) 0.45f else 1f)
                    .padding(vertical = 9.dp),
            ) {
                Text(
                    titles[type] ?: type,
                    color = ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                )
                Text(
                    if (disabled) "в статье уже 30 картинок" else BLOCK_HINTS[type].orEmpty(),
                    color = neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}
