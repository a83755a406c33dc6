package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.SaunaBooking

@Composable
private fun ColumnScope.decisionDialogContent(
    booking: SaunaBooking,
    paid: Boolean,
    rest: String,
    status: String,
    toGuest: Boolean,
    note: MutableState<String>,
) {
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(
            text = "${booking.roomTitle} · ${dayTitle(booking.day)}, " +
                "${saunaTime(booking.timeFrom, booking.hours)} · ${booking.name}",
            color = neutral700,
            fontSize = 13.5.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Что именно получит гость письмом после решения
        Text(
            text = if (booking.email != null) {
                "Гостю на ${booking.email} уйдёт письмо: " + when {
                    // The paid check comes first, so a paid booking gets this text whatever its
                    // status. The rest text is added after the closing quote mark.
                    paid -> "«Предоплата получена — бронь подтверждена»$rest."
                    status == "confirmed" -> "«Бронь подтверждена» с адресом и телефоном."
                    else -> "«К сожалению, в это время номер недоступен» — с причиной и телефонами сауны."
                }
            } else {
                "Почту гость не оставил — письма не будет, сообщите ему по телефону."
            },
            color = ink,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Input is cut to 500 characters. When toGuest is true, the note is the reason sent to the
        // guest by email.
        PoolField(
            value = decisionNote(note),
            onValueChange = { setDecisionNote(note, it.take(500)) },
            label = if (toGuest) "Причина — уйдёт гостю в письме" else "Заметка для себя, если нужна",
            helper = if (toGuest) "Например: в этот день номер на профилактике" else null,
            modifier = Modifier.fillMaxWidth(),
            singleLine = false,
            minLines = 2,
        )
    }
}

@Composable
private fun PrepayDialog(
    booking: SaunaBooking,
    onDone: (Double, String) -> Unit,
    onClose: () -> Unit,
) {
    // The suggested prepayment is rounded to whole units, so 1499.6 becomes 1500. With no cost or
    // no prepay it is null, and the field starts empty.
    val suggested = booking.cost?.prepay?.roundToLong()
    // Поля сбрасываются при смене брони.
    val amount = remember(booking.id) {
        mutableStateOf(suggested?.toString() ?: "")
    }
    // The note also resets when booking.id changes.
    val note = remember(booking.id) { mutableStateOf("") }
    // Anything that is not a whole number above zero, such as "", "0", "-5" or "12.5", becomes
    // null, and null disables the request button.
    val value = prepayAmount(amount).toLongOrNull()?.takeIf { it > 0 }
    val total = booking.cost?.total?.roundToLong()

    PoolDialog(
        title = "Запросить предоплату",
        onDismiss = onClose,
        actions = {
            PoolButton(
                label = "Отмена",
                variant = PoolButtonVariant.Secondary,
                onClick = onClose,
            )
            PoolButton(
                label = "Запросить",
                enabled = value != null,
                onClick = { onPrepayConfirm(value, onDone, suggested, note) },
            )
        },
    ) {
        prepayDialogContent(booking, total, suggested, amount, value, note)
    }
}
