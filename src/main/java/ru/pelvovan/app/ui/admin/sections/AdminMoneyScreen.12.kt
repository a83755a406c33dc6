package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.MoneyCovered
import ru.pelvovan.app.data.remote.MoneyDebtMonth
import ru.pelvovan.app.data.remote.MoneyOverpayCase
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.ui.admin.KidNameText
import kotlin.math.roundToInt

// Содержимое диалога приёма оплаты: сумма, сверка с квитанцией, куда деть переплату, кнопки оплаты.
@Composable
private fun ColumnScope.PayMethodDialogBody(
    row: MoneyRow,
    current: Boolean,
    textState: MutableState<String>,
    touchedState: MutableState<Boolean>,
    got: Double?,
    want: Double,
    gap: Double,
    fixReceiptState: MutableState<Boolean>,
    earlier: List<String>,
    month: String,
    debts: List<MoneyDebtMonth>,
    over: String?,
    pickedState: MutableState<String>,
    cover: MoneyCovered?,
    onPick: (String, PayPlan) -> Unit,
    caseState: State<MoneyOverpayCase?>,
) {
    var text by textState
    var touched by touchedState
    var fixReceipt by fixReceiptState
    var picked by pickedState
    val case by caseState

    KidNameText(row.fullName, row.accountNo, style = MaterialTheme.typography.titleMedium)
    Text(
        expectedHint(row.expected, current),
        Modifier.padding(top = 4.dp, bottom = 10.dp),
        color = neutral700, fontSize = 14.sp, lineHeight = 19.sp,
    )
    // A blank field shows no error; only text that fails to parse or is zero or less does.
    PoolField(
        text,
        { text = it; touched = true },
        "Получено, ₽",
        keyboardType = KeyboardType.Number,
        error = if (text.isNotBlank() && (got == null || got <= 0.0)) "Сумма — числом рублей" else null,
    )

    // A positive gap means less than the receipt and a negative one means more; nothing is shown
    // while the receipt amount is zero.
    val note = if (got != null && got > 0.0 && want > 0.0) {
        when {
            gap > 0.0 -> "Меньше квитанции на " + money(gap.roundToInt()) + "."
            gap < 0.0 -> "Больше квитанции на " + money((-gap).roundToInt()) + " — куда их деть?"
            else -> "Сходится с квитанцией — месяц закроется."
        }
    } else null
    note?.let {
        Text(
            it, Modifier.padding(top = 8.dp),
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
    }

    if (gap > 0.0) {
        Text(
            "Сумма не совпадает с квитанцией — поставить в квитанции эту же сумму?",
            Modifier.padding(top = 10.dp),
            color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp,
        )
        PoolRadio(fixReceipt, { fixReceipt = true }, "Да, поставить", "неполный месяц — месяц закроется")
        PoolRadio(
            !fixReceipt, { fixReceipt = false }, "Нет",
            money(gap.roundToInt()) + " уйдут в долг и войдут в следующую квитанцию",
        )
    } else if (gap < 0.0 && earlier.isNotEmpty()) {
        // Earlier unpaid months take precedence: the overpayment options are not offered until
        // those months are marked.
        Text(
            "Раньше не оплачены: " + earlier.joinToString(", ") { monthTitle(it) } +
                ". Их долг перейдёт в квитанцию за " + monthTitle(month) +
                ", и лишние деньги пойдут в него. Лучше отметить сначала " +
                (if (earlier.size > 1) "те месяцы." else monthTitle(earlier.first()) + "."),
            Modifier.padding(top = 8.dp),
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
    } else if (gap < 0.0 && case?.ready != false) {
        // This branch is reached when the case is null or ready; it is hidden only when ready is
        // explicitly false.
        if (debts.isNotEmpty()) {
            // The checked mark follows `over`, while a tap writes only `picked`.
            PoolRadio(
                over == "debt", { picked = "debt" }, "В счёт долга прошлых месяцев",
                debts.joinToString(", ") {
                    // Keeps the first seven characters of the period and appends "-01" to build
                    // the string monthTitle formats.
                    monthTitle(it.period.take(7) + "-01") + " — " + money(it.owed.roundToInt())
                },
            )
        }
        PoolRadio(over == "balance", { picked = "balance" }, "Вперёд — в счёт следующих месяцев", "оплатили заранее")
        PoolRadio(
            over == "receipt", { picked = "receipt" }, "Цена месяца другая, договорились",
            "квитанция за " + monthTitle(month) + " на эту сумму",
        )
    }

    Spacer(Modifier.height(12.dp))
    // Both payment buttons stay disabled unless the amount parsed to a number above zero and no
    // more than 1e6.
    val ok = got != null && got > 0.0 && got <= 1e6
    // выбор для переплаты уходит в план, только если он был показан
    val overChoice = if (gap < 0.0 && earlier.isEmpty() && case?.ready != false) over else null
    // Credit is the case's paid amount (zero when there is no case), plus the covered amount only
    // when that cover is by credit.
    val credit = (case?.paid ?: 0.0) + (if (cover?.by == "credit") cover.amount else 0.0)
    // The receipt fix goes into the plan only while underpaid, so a "yes" left over from an
    // earlier amount is dropped once the gap is zero or negative.
    val plan = PayPlan(got, gap > 0.0 && fixReceipt, overChoice, credit)
    PoolButton("Наличные", { onPick("cash", plan) }, enabled = ok, fullWidth = true)
    Spacer(Modifier.height(8.dp))
    PoolButton(
        "Чек по QR", { onPick("qr", plan) }, PoolButtonVariant.Secondary,
        enabled = ok, fullWidth = true,
    )
}
