package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.data.remote.ClientMonth

/**
 * Check order matters: with no sessions held this returns the dash even for the current month.
 * Zero attendance is softened only while the month is running. Example: 3 of 8 held in the current
 * month gives "3 из 8 · месяц идёт".
 */
private fun visitsText(month: ClientMonth): String = when {
    month.held == 0 -> "—"
    month.attended == 0 && month.current -> "ещё не ходил"
    else -> "${month.attended} из ${month.held}" + if (month.current) " · месяц идёт" else ""
}

private fun payText(
    month: ClientMonth,
    subTo: String?,
    onReview: Boolean,
): String {
    val dispute = if (month.disputeOpen) " · оспорена" else ""
    val review = if (onReview) " · чек на проверке" else ""
    // The "paid" branch never appends the receipt-review suffix. Any status not matched here falls
    // through to the generic receipt text.
    return when (month.paidStatus) {
        // Если абонемент не продлён, показываем срок действия (если задан).
        "expired" -> {
            val until = subTo?.let { " " + formatDate(it) }.orEmpty()
            val amount = month.billed?.let { " · квитанция ${money(it)}" }.orEmpty()
            "абонемент истёк$until$amount$dispute$review"
        }
        "paid" -> listOfNotNull(
            month.paidOn?.let { "оплачено ${formatDate(it)}" } ?: "оплачено",
            month.paidAmount?.let(::money),
        ).joinToString(" · ") + dispute
        "waiting" -> "квитанция ${month.billed?.let { money(it) + " " }.orEmpty()}" +
            "ждёт оплаты$dispute$review"
        else -> (month.billed?.let { "квитанция ${money(it)}" } ?: "оплата не начата") +
            dispute + review
    }
}

/** Платёж не закрыт: статус не «оплачено» или открыт спор. */
private fun payBad(month: ClientMonth): Boolean = month.paidStatus != "paid" || month.disputeOpen

/**
 * A null certRequired counts as required. A valid certificate still shows its date even when it is
 * not required.
 */
private fun certMonthText(month: ClientMonth): String =
    if (month.certState != "valid" && month.certRequired == false) {
        "энтеробиоз не нужен (12+)"
    } else {
        certMonthStateText(month)
    }

private fun certMonthStateText(month: ClientMonth): String = when (month.certState) {
    "valid" -> month.certValidTo?.let { "энтеробиоз до ${formatDate(it)}" } ?: "энтеробиоз в порядке"
    "expired" -> month.certValidTo?.let { "справка истекла ${formatDate(it)}" } ?: "справка истекла"
    else -> "справки нет"
}

/** Простая квадратная кнопка с иконкой. */
@Composable
private fun SquareIconButton(icon: DrawableResource, description: String, onClick: () -> Unit) {
    // The same shape is used for clip and border so they match, and clipping before clickable
    // keeps the ripple inside the corners.
    val shape = RoundedCornerShape(poolCornerSmall)
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(shape)
            .border(1.dp, divider, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = ink,
        )
    }
}
