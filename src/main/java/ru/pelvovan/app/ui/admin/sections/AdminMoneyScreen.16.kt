package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700

/**
 * Lets the user pick one of the offered months and clear its payment marks; the clear button stays
 * disabled while that month has none.
 */
@Composable
private fun ClearMonthDialog(
    months: List<String>,
    preset: String,
    paidIn: (String) -> Int,
    onClear: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Falls back to the latest offered month when the preset isn't among them.
    val month = remember {
        // Computed once, since remember has no keys, so later changes to preset or months leave
        // the chosen month as it is. With an empty list the preset itself is used.
        mutableStateOf(preset.takeIf { it in months } ?: months.lastOrNull() ?: preset)
    }
    // Re-read on every recomposition, so switching months updates both the button state and the
    // summary.
    val count = paidIn(month.value)
    PoolDialog(
        title = "Снять оплаты за месяц",
        onDismiss = onClose,
        actions = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary
            )
            PoolButton(
                text = "Снять",
                onClick = remember(onClear) { { onClear(month.value) } },
                enabled = count > 0,
                destructive = true,
            )
        },
    ) {
        Text(
            "Уйдут отметки вместе с платежами и абонементами за этот месяц. " +
                "Клиентам ничего не отправляется, а строки выписки откроются " +
                "заново: тот же файл можно загрузить ещё раз.",
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Scrolls instead of wrapping, so a long month list stays on one line.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
        ) {
            months.forEach { candidate ->
                val on = candidate == month.value
                Text(
                    shortMonth(candidate),
                    Modifier
                        .clickable(onClick = remember(candidate) { { month.value = candidate } })
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    color = if (on) cyan700 else neutral700,
                    fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    lineHeight = 17.sp,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            if (count > 0) "${monthTitle(month.value)}: отметок $count — снимутся все."
            else "За ${monthTitle(month.value)} отметок нет.",
            color = if (count > 0) magenta700 else neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}
