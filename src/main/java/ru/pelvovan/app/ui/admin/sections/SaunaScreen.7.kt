package ru.pelvovan.app.ui.admin.sections

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolInput
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.SaunaBooking
import kotlin.math.roundToLong

private fun costText(b: SaunaBooking): String? {
    val cost = b.cost ?: return null
    // A cost with only an on-site amount shows no line at all, because neither total nor prepay is
    // set.
    if (cost.total == null && cost.prepay == null) return null
    val parts = listOf(
        cost.total?.let { "Стоимость ${money(it.roundToLong())}" },
        cost.prepay?.let { "предоплата ${money(it.roundToLong())}" +
            if (cost.prepayPaid) " — получена" else if (b.status == "new") " (час брони)" else "" },
        cost.onSite?.let { "на месте ${money(it.roundToLong())}" },
    ).filterNotNull()
    // With a total and an unpaid prepay on a new booking, this gives "Стоимость … · предоплата …
    // (час брони)".
    return parts.joinToString(" · ")
}

/**
 * Decision modal with a single confirm or decline action for one booking.
 */
@Composable
private fun DecisionDialog(
    b: SaunaBooking,
    status: String,
    free: Boolean,
    onDone: (String?) -> Unit,
    onClose: () -> Unit,
) {
    // key on the decision too, so the note resets when the status changes
    var note by remember(b.id, status) { mutableStateOf("") }
    // A decline reaches the guest only when an email is on file. Otherwise the reason stays an
    // internal note.
    val toGuest = status == "declined" && b.email != null
    // confirming a booking that waits for prepayment marks the prepayment as received
    val paid = status == "confirmed" && b.status == "prepay"
    val cost = b.cost
    // Empty when there is no on-site amount. With an on-site amount of 1500.0 this reads " — на
    // месте " plus money(1500).
    val rest = cost?.onSite?.let { " — на месте " + money(it.roundToLong()) } ?: ""
    PoolDialog(
        title = when {
            // Order matters: paid implies a confirm, so it must be checked before the plain
            // confirm branches or its title would never show.
            paid -> "Предоплата получена"
            status == "confirmed" && free -> "Подтвердить без предоплаты"
            status == "confirmed" -> "Подтвердить заявку"
            else -> "Отклонить заявку"
        },
        onDismiss = onClose,
        buttons = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton(
                if (status == "confirmed") "Подтвердить" else "Отклонить",
                { onDone(note) },
                danger = status == "declined",
            )
        },
    ) {
        PoolInput(
            label = when {
                paid -> "Заметка (не обязательно)"
                status == "confirmed" -> "Заметка гостю (не обязательно)"
                toGuest -> "Причина (увидит гость)"
                else -> "Причина"
            },
            value = note,
            onValueChange = { note = it },
            placeholder = when {
                paid -> "например: наличными"
                toGuest -> "до 300 символов"
                else -> "чтобы не забыть"
            },
            minLines = 3,
        )
        Text(
            text = when {
                paid -> "Бронь подтвердится" + rest + ". Письмо гостю отправится с вашей заметкой."
                status == "confirmed" -> "Письмо гостю отправится с вашей заметкой."
                toGuest -> "Письмо гостю отправится с этой причиной."
                else -> "Внутренняя заметка. Гость письмо не получает."
            },
        )
    }
}
