package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.data.remote.MoneyExpected
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyRow

/**
 * Without a positive price the tariff price applies.
 */
private fun expectedHint(e: MoneyExpected?, current: Boolean): String {
    if (e == null || e.price <= 0) return "Цену бассейн не сосчитал — встанет цена тарифа."
    if (!current) return "Абонемент встанет на этот месяц, цена — из тарифа."
    val parts = mutableListOf("К оплате ${money(e.price.toLong())}")
    if (e.familyIndex >= 1) {
        // familyIndex is zero-based, but this branch starts at 1, so the shown ordinal begins at
        // "второй". Indexes above 4 read "следующий".
        val ord = listOf("первый", "второй", "третий", "четвёртый", "пятый")
            .getOrElse(e.familyIndex) { "следующий" }
        val before = e.familyBefore.firstOrNull()?.let { " (полную платит $it)" } ?: ""
        parts += "$ord ребёнок в семье$before"
    }
    // Shown only for a partial month. Zero lessons left, or all of them, adds nothing.
    if (e.lessonsLeft in 1 until e.lessonsTotal)
        parts += "с дня записи: ${e.lessonsLeft} из ${e.lessonsTotal} тренировок"
    if (e.discount > 0) parts += "перерасчёт по справке −${money(e.discount.toLong())}"
    if (e.fixed) parts += "сумма квитанции поставлена вручную"
    // The full price is listed only when it differs from the amount due.
    if (e.first > 0 && e.first != e.price) parts += "полная цена ${money(e.first.toLong())}"
    return parts.joinToString(" · ")
}

/** Диалог подтверждения угаданной оплаты: сумма, дата, месяц и пояснение к плану. */
@Composable
private fun GuessDialog(
    row: MoneyRow,
    month: String,
    guess: MoneyGuess,
    onYes: () -> Unit,
    onNo: () -> Unit,
    onClose: () -> Unit,
) {
    // A plan counts only when it was kept with the cell. Otherwise the month falls back to the
    // month the dialog was opened for.
    val plan = guess.plan?.takeIf { it.keptWithCell }
    PoolDialog(title = "Это оплата за ${row.label}?", onDismiss = onClose,
        confirm = { PoolButton("Отмена", onClose, PoolButtonVariant.Secondary) }) {
        // The plan month keeps its first seven characters (YYYY-MM) and gets "-01" added before
        // formatting. Values shorter than seven characters use the dialog month.
        val sub = listOfNotNull(
            money(guess.amount.toLong()),
            guess.paidOn?.let { "пришли ${formatDate(it)}" } ?: "дата не указана",
            "месяц: ${monthTitle(plan?.month?.takeIf { it.length >= 7 }?.let { it.take(7) + "-01" } ?: month)}",
        ).joinToString(" · ")
        Text(sub, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        plan?.why?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 6.dp))
        }
        Text(guess.details, color = Ink, fontSize = 13.5.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 10.dp, bottom = 14.dp))
        PoolButton("Да, отметить оплату", onYes, fullWidth = true)
        Spacer(Modifier.height(8.dp))
        PoolButton("Нет, это не он", onNo, PoolButtonVariant.Secondary, fullWidth = true)
        Text("«Нет» вернёт платёж в список неопознанных — деньги не пропадут.", color = Neutral700, fontSize = 13.sp,
            lineHeight = 17.sp, modifier = Modifier.padding(top = 8.dp))
    }
}
