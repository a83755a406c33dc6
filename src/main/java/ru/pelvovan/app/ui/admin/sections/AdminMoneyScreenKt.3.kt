package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.MoneyCovered
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyUnmatched

// Main body of the money screen: the header, search, sorting, the month grid,
// unmatched payments, the statement and the price settings.
@Composable
private fun MoneyBody(
    state: MoneyState,
    vm: MoneyViewModel,
    onBack: () -> Unit,
    onPay: (MoneyRow, String) -> Unit,
    onUnpay: (MoneyRow, String) -> Unit,
    onGuess: (MoneyRow, String, MoneyGuess) -> Unit,
    onAssign: (MoneyUnmatched) -> Unit,
    onDismiss: (MoneyUnmatched) -> Unit,
    onClearMonth: () -> Unit,
    onRemind: () -> Unit,
    onPickStatement: () -> Unit,
) {
    val visible = state.shown
    val rawMonth = state.thisMonth
    // Grid cells, unmatched rows, prices, reminders and month clearing all lock while an operation
    // runs or a statement is loading, so two writes never overlap.
    val canRunClientWork = !state.busy && !state.statementLoading
    // Шапка, поиск и заголовок сетки — с боковыми отступами.
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        val debtorsCount = state.unpaid.size
        // With zero debtors the subtitle says everyone paid. Otherwise the count takes its plural
        // form, e.g. 3 gives "3 должника".
        val status = monthTitle(rawMonth) + " · " +
            if (debtorsCount == 0) "заплатили все" else plural(debtorsCount, "должник", "должника", "должников")
        ScreenHeader(title = "Оплаты", subtitle = status, onBack = onBack)

        // Узнанные платежи из выписки — сразу под шапкой.
        RecognizedBlock(state, vm::toggleRecognized, vm::recognizedGo)

        PoolField(
            value = state.query,
            onValueChange = remember(vm) { { q: String -> vm.onQuery(q) } },
            label = "Поиск по фамилии",
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        PoolSegment(
            options = listOf("Сначала должники", "Сначала оплатившие"),
            selected = if (state.debtFirst) 0 else 1,
            onSelected = remember(vm) { { i: Int -> vm.onSort(i == 0) } },
        )

        SectionKicker("Оплаты по месяцам")
        // Короткая подсказка: как пользоваться сеткой.
        Text(
            text = "Клетка — оплата за месяц. Нажатие ставит или снимает её и всегда спрашивает.",
            color = neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }
    Spacer(Modifier.height(10.dp))
    if (visible.isEmpty()) {
        // An empty list with a query means no surname matched. The hint is shown only when there
        // is no query.
        EmptyState(
            title = if (state.query.isBlank()) "Оплат ещё нет" else "По этой фамилии никого нет",
            hint = if (state.query.isBlank()) "Сетка заполнится, когда за кого-нибудь заплатят." else null,
        )
    } else {
        MoneyGrid(
            state.months,
            visible,
            rawMonth,
            canRunClientWork,
            onPay,
            onUnpay,
            onGuess,
            remember(vm) {
                { row: MoneyRow, month: String, covered: MoneyCovered ->
                    val msg = when (covered.by) {
                        "rolled" -> "${row.fullName}: ${monthTitle(month)} оплачен в квитанции за ${monthTitle((covered.into ?: "") + "-01")} — долг этого месяца вошёл в неё. Снять — снимите оплату того месяца."
                        else -> "${row.fullName}: ${monthTitle(month)} оплачен переплатой (${money(covered.amount.roundToInt().toLong())}, ${if (covered.by == "credit") "зачёт" else "с баланса"}). Снять — в кабинете на сайте, «Разобрать переплату» в месяце, откуда пришли деньги."
                    }
                    // Covered cells cannot be unpaid from here; the message says where to undo
                    // them. For "rolled", covered.into holds a month without a day, so "-01" is
                    // appended before monthTitle. Any other kind is an overpayment: its amount is
                    // rounded to whole units (1499.6 becomes 1500), and only "credit" is labelled
                    // as a set-off, every other kind as from the balance.
                    vm.tell(msg)
                }
            },
        )
        // Totals are computed over the filtered rows only, for the current month.
        MoneyTotals(visible, rawMonth)
    }

    // Всё ниже таблицы — с боковыми отступами, как остальной экран.
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        val early = state.before
        // A non-null start means earlier months are already shown, so only the button to hide them
        // appears. Otherwise the pre-September summary shows only when it exists and has at least
        // one payment.
        if (state.from != null) {
            Spacer(Modifier.height(12.dp))
            PoolButton("Только учебный год", onClick = vm::hideEarly, variant = PoolButtonVariant.Ghost)
        } else if (early != null && early.count > 0) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = "До сентября отмечено оплат: ${early.count} на ${money(early.amount.toLong())}.",
                color = neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            PoolButton("Показать прошлые месяцы", onClick = vm::showEarly, variant = PoolButtonVariant.Ghost)
        }
    }

    if (state.unmatched.isNotEmpty()) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker("Неопознанные платежи · ${state.unmatched.size}")
            Text(
                text = "Пришли из банковской выписки, но имя ребёнка в них не нашлось.",
                modifier = Modifier.padding(bottom = 4.dp),
                color = neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        // Строки — на всю ширину экрана.
        state.unmatched.forEach { pay ->
            val onAssignItem = remember(onAssign, pay) { { onAssign(pay) } }
            // Both callbacks are remembered per payment, so each row keeps the same lambdas across
            // recompositions until the payment or the handler changes.
            val onDismissItem = remember(onDismiss, pay) { { onDismiss(pay) } }
            UnmatchedRow(
                payment = pay,
                enabled = canRunClientWork,
                onAssign = onAssignItem,
                onDismiss = onDismissItem,
            )
        }
    }

    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        StatementBlock(state, onPickStatement)

        // The price settings are shown only once a plan is loaded.
        state.plan?.let { PricesBlock(it, canRunClientWork, vm::savePrices) }

        SectionKicker("Ещё")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The reminder button appears only when someone is unpaid, and its label carries that
            // count.
            if (state.unpaid.isNotEmpty()) {
                PoolButton(
                    text = "Напомнить сейчас · ${state.unpaid.size}",
                    onClick = onRemind,
                    variant = PoolButtonVariant.Secondary,
                    enabled = canRunClientWork,
                    fullWidth = true,
                )
            }
            PoolButton(
                "Снять оплаты за месяц",
                onClearMonth,
                PoolButtonVariant.Ghost,
                true,
                canRunClientWork,
                true,
            )
        }
        Text(
            text = "«Снять оплаты за месяц» — для проверки: уйдут отметки, платежи и абонементы за выбранный месяц у всех. Клиентам ничего не отправляется.",
            modifier = Modifier.padding(top = 8.dp),
            color = neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(36.dp))
    }
}
