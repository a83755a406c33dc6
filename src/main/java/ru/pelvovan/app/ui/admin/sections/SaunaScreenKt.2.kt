package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.SaunaBooking

// This file holds one part of the sauna screen's prepayment dialog: the
// confirm handler and the dialog's scrollable content. The members below are
// declared in other parts of this file:
//   fun saunaTime(from: String, hours: Int): String
//   fun dayTitle(day: String): String

// An amount equal to the suggested one is reported as null.
private fun confirmPrepay(
    value: Long?,
    onDone: (Double?, String) -> Unit,
    suggested: Long?,
    note: MutableState<String>,
) {
    // With an empty field, value is null and the confirm press does nothing.
    if (value != null) {
        // An amount equal to the suggested one is reported as null, even when typed by hand; a
        // null suggestion always passes the amount through.
        onDone(if (suggested == null || value != suggested) value.toDouble() else null, note.value)
    }
}

@Composable
private fun ColumnScope.prepayDialogContent(
    b: SaunaBooking,
    total: Long?,
    suggested: Long?,
    amount: MutableState<String>,
    value: Long?,
    note: MutableState<String>,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "${b.roomTitle} · ${dayTitle(b.day)}, ${saunaTime(b.timeFrom, b.hours)} · ${b.name}",
            color = neutral700, fontSize = 13.5.sp,
        )
        // Without a total, the cost line and the on-site remainder are both hidden.
        if (total != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Стоимость брони — ${money(total)}",
                color = ink, fontSize = 14.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Non-digits are dropped and at most 7 digits are kept, so a pasted "1 500" becomes "1500"
        // and the largest amount is 9999999.
        PoolField(
            value = amount.value,
            onValueChange = { s -> amount.value = s.filter(Char::isDigit).take(7) },
            label = if (suggested != null) "Предоплата, ₽ — стоимость часа брони"
                else "Предоплата, ₽ — у номера нет цены, впишите сумму",
            keyboardType = KeyboardType.Number,
            modifier = Modifier.fillMaxWidth(),
        )
        // A prepayment above the total clamps the remainder to zero: total 3000 and prepay 5000
        // show 0, not -2000.
        if (total != null && value != null) {
            Text(
                "На месте — ${money(maxOf(0L, total - value))}",
                color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            if (b.email != null) {
                "Гостю на ${b.email} уйдёт письмо с почты бассейна — сумма и способы оплаты."
            } else {
                "Почту гость не оставил — после нажатия будет текст сообщения и телефон гостя: свяжитесь с ним."
            },
            color = ink, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
        PoolField(
            value = note.value,
            onValueChange = { s -> note.value = s.take(500) },
            label = "Заметка для себя, если нужна",
            singleLine = false,
            maxLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
