/*
 * Builds the admin dialog for agreeing with a parent's dispute of a receipt, and turns the edited
 * sums into a DisputeAgreement. disputePastRows splits the receipt into per-month rows:
 * rolled-over debts and season months. The dialog holds the typed text for each row, for the
 * receipt's own month and for the next month in state keyed by the request id, so opening another
 * request starts over. Private helpers parse that text and work out debts and errors, and send
 * compares each entry with its starting figure so that only changed months reach onAgree.
 * MonthSumRow draws one labelled, filtered amount field.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.DisputeReceipt
import ru.pelvovan.app.data.remote.PeriodAmount
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.ui.common.moneyKop

// Rounds to whole kopecks.
private fun kop(v: Double): Double = (v * 100).roundToLong() / 100.0

/**
 * Returns one row per month, sorted by period text. Debt rows come from debtMonths that are rolled
 * and owe at least one rouble. Their price is owed plus what debtPrices says was already paid for
 * that period, so owed 3000 and paid 2000 give price 5000. Season months whose period is already a
 * debt row are dropped, so each period appears once. The dialog needs this because it keys entered
 * text by period.
 */
fun disputePastRows(receipt: DisputeReceipt): List<DisputePastRow> {
    // Keys are the first seven characters of the period, cut the same way as every row's period
    // below; a duplicate key keeps the last entry.
    val prices = receipt.debtPrices.associateBy { it.period.take(7) }
    val debts = receipt.debtMonths
        .filter { it.rolled && it.owed >= 1.0 }
        .map { d ->
            val period = d.period.take(7)
            val paid = prices[period]?.paid?.let { kop(it) } ?: 0.0
            DisputePastRow(
                kind = "debt",
                period = period,
                price = kop(d.owed + paid),
                paid = paid,
                inner = 0.0,
                owed = kop(d.owed),
            )
        }
    // Kind "into" marks a month flagged intoThis; "own" marks one with its own receipt, which is
    // kept out of the total and may be set below its paid amount.
    val season = receipt.seasonMonths
        .filter { m -> debts.none { it.period == m.period.take(7) } }
        .map { m ->
            DisputePastRow(
                kind = if (m.intoThis) "into" else "own",
                period = m.period.take(7),
                price = m.price,
                paid = m.paid,
                inner = m.inner,
            )
        }
    return (debts + season).sortedBy { it.period }
}

/**
 * Appends a first day so that monthTitle gets a full date from the seven-character period.
 */
private fun monthOf(period: String) = monthTitle("${period.take(7)}-01")

/**
 * Reads the typed text for the row's period; text that cellValue cannot parse yields null, which
 * blocks sending.
 */
private fun valueOf(texts: Map<String, String>, row: DisputePastRow): Double? =
    cellValue(texts[row.period].orEmpty())

/**
 * What is still owed once the already-paid part is taken off, never below zero: typing 5000 on a
 * row with 2000 paid gives 3000.
 */
private fun debtOf(texts: Map<String, String>, row: DisputePastRow): Double? =
    valueOf(texts, row)?.let { kotlin.math.max(0.0, kop(it - row.paid)) }

/**
 * Returns the message shown under a row, or null when the entry is accepted.
 */
private fun errorOf(texts: Map<String, String>, row: DisputePastRow): String? {
    val v = valueOf(texts, row) ?: return "Сумма — числом от 0, например 5000 или 0"
    // The 0.005 margin lets an entry equal to the paid amount pass despite floating-point error.
    if (row.kind != "own" && v < row.paid - 0.005) {
        return "Уже получено ${moneyKop(row.paid)} — меньше не поставить"
    }
    return null
}

@Composable
fun DisputeAgreeDialog(
    request: PoolRequest,
    onAgree: (DisputeAgreement) -> Unit,
    onClose: () -> Unit,
) {
    val receipt = request.receipt
    val payload = request.payload
    val month = payload?.period?.take(7).orEmpty()
    // Rows, like every remembered value below, are keyed by request.id and rebuilt only when
    // another request is shown.
    val rows = remember(request.id) { receipt?.let { disputePastRows(it) } ?: emptyList() }
    val split = rows.isNotEmpty()
    // The starting amount prefers the receipt and falls back to the payload amount.
    val start = receipt?.amount ?: request.payload?.amount?.toDouble()
    val owedSum = rows.filter { it.kind == "debt" }.sumOf { it.owed }
    // With split rows, the current month's field starts at the total less the debts now carried in
    // it: start 8000 and owed 3000 give 5000, clamped at zero.
    val ownStart = if (split && start != null) kotlin.math.max(0.0, kop(start - owedSum)) else start
    val next = receipt?.next

    val texts = remember(request.id) {
        // Holds one text per period, prefilled with the row price; each edit replaces the whole
        // map so Compose sees a new value.
        mutableStateOf(rows.associate { it.period to cellText(it.price) })
    }
    var ownText by remember(request.id) { mutableStateOf(cellText(ownStart)) }
    var nextText by remember(request.id) { mutableStateOf(cellText(next?.own)) }
    var note by remember(request.id) { mutableStateOf("") }
    var tried by remember(request.id) { mutableStateOf(false) }

    val own = cellValue(ownText)
    // A blank next-month field means no change; only non-blank text that fails to parse is an
    // error.
    val nextStr = nextText.trim().ifEmpty { null }
    val d = nextStr?.let { cellValue(it) }
    val nextError = nextText.isNotBlank() && d == null

    // The sum shown as payable on this receipt is the own field plus the remaining debt of every
    // debt and into row, with own-kind rows left out. Any unparseable field makes it null, and the
    // dialog says so. Example: own 5000 plus a debt row typed as 5000 with 2000 paid gives 8000.
    val total = run {
        val parts = listOf(own) + rows.filter { it.kind != "own" }.map { debtOf(texts.value, it) }
        if (parts.any { it == null } || rows.any { valueOf(texts.value, it) == null }) null
        else kop(parts.sumOf { it!! })
    }
    val ok = own != null && rows.none { errorOf(texts.value, it) != null } && !nextError

    fun send() {
        // Marks an attempt, so field errors start showing and the button turns off until
        // everything is valid.
        tried = true
        if (!ok || own == null) return
        // Every debt row is sent with its remaining amount; the non-null assertion holds because
        // ok rules out unparseable rows.
        val debts = rows.filter { it.kind == "debt" }.map { row ->
            PeriodAmount(row.period, debtOf(texts.value, row)!!)
        }
        // A non-debt month is sent only when its entry differs from the starting price at kopeck
        // precision, and then with the row's inner part added back.
        val months = rows.filter { it.kind != "debt" }.mapNotNull { row ->
            val v = valueOf(texts.value, row)!!
            if ((v * 100).roundToLong() == (row.price * 100).roundToLong()) null
            else PeriodAmount(row.period, kop(v + row.inner))
        }
        // The next month is sent when a parsed amount exists and either no own amount exists yet
        // or the two differ in kopecks.
        val nextPick = if (next != null && d != null &&
            (next.own == null || (d * 100).roundToLong() != (next.own * 100).roundToLong())
        ) PeriodAmount(next.period, d) else null
        // The agreed amount is the own field plus all sent debts, rounded to whole roubles: 5000
        // plus 3000.40 gives 8000.
        val sum = kop(own + debts.sumOf { it.amount }).roundToLong().toInt()
        onAgree(
            DisputeAgreement(
                amount = sum,
                action = note.trim().ifEmpty { null },
                debts = if (rows.any { it.kind == "debt" }) debts else null,
                months = months.ifEmpty { null },
                next = nextPick,
            )
        )
    }

    PoolDialog(
        title = "Согласиться со спором",
        onDismiss = onClose,
        actions = {
            PoolButton(text = "Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(text = "Согласиться", onClick = ::send, enabled = !tried || ok)
        },
        content = {
            Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // The header joins who, the receipt month and the current sum with dots, skipping any
            // part that is missing.
            Text(
                text = listOfNotNull(
                    request.who,
                    month.takeIf { it.isNotBlank() }?.let { "квитанция за ${monthOf(it)}" },
                    start?.let { "сейчас ${moneyKop(it)}" },
                ).joinToString(" · "),
                color = neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            request.comment?.takeIf { it.isNotBlank() }?.let { c ->
                Spacer(Modifier.height(6.dp))
                Text(text = "«$c»", color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
            }
            Spacer(Modifier.height(12.dp))

            // Per-month rows appear only when the receipt has past rows; otherwise the dialog asks
            // for a single new sum.
            if (split) {
                Text(
                    text = "Сумма за каждый месяц — поправьте любую. 0 ₽ — за месяц платить не нужно",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
                // Each row edits only its own period's entry in texts, and its error shows only
                // after a send attempt.
                rows.forEach { row ->
                    MonthSumRow(
                        name = "За ${monthOf(row.period)}",
                        note = listOfNotNull(
                            if (row.paid >= 1) "уже оплачено ${moneyKop(row.paid)}" else null,
                            if (row.kind == "own") "своя квитанция" else null,
                        ).joinToString(" · "),
                        text = texts.value[row.period].orEmpty(),
                        error = if (tried) errorOf(texts.value, row) else null,
                        onChange = { v -> texts.value = texts.value + (row.period to v) },
                    )
                }
            }

            // In split mode this field is the receipt's own month; otherwise it is the single
            // replacement sum.
            MonthSumRow(
                name = if (split) "За ${monthOf(month)}" else "Новая сумма, ₽",
                note = if (split) "" else "Новая сумма заменит квитанцию, клиент получит её сразу.",
                text = ownText,
                error = if (tried && own == null) "Сумма — числом, например 4500" else null,
                onChange = { ownText = it },
            )
            if (split) {
                Text(
                    text = total?.let { "К оплате по квитанции: ${moneyKop(it)}" }
                        ?: "К оплате по квитанции: — в поле не число",
                    modifier = Modifier.padding(top = 4.dp),
                    color = ink,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // The next-month row appears only when the receipt has one, and its note depends on
            // whether a separate receipt already exists.
            if (next != null) {
                Spacer(Modifier.height(8.dp))
                MonthSumRow(
                    name = "За ${monthOf(next.period)}",
                    note = if (next.receipt) {
                        "отдельная квитанция, сейчас ${moneyKop(next.own ?: 0.0)}" +
                            if (next.paid >= 1) " · уже оплачено ${moneyKop(next.paid)}" else ""
                    } else {
                        "квитанции ещё нет — с другой суммой выставится сразу, семье придёт сообщение"
                    },
                    text = nextText,
                    error = if (tried && nextError) "Сумма — числом от 0, например 5000 или 0" else null,
                    onChange = { nextText = it },
                )
            }
            Spacer(Modifier.height(12.dp))
            // The reply is cut to 500 characters as it is typed, then sent trimmed, or as null
            // when blank.
            PoolField(
                value = note,
                onValueChange = { note = it.take(500) },
                label = "Ответ родителю",
                placeholder = "Своими словами: почему столько, что учли…",
                singleLine = false,
                minLines = 2,
                hint = "По желанию. Родитель увидит ответ в своих заявках.",
            )
            }
        },
    )
}

/**
 * Lays out one labelled amount row: the name and optional note take the remaining width beside a
 * 130 dp field, with the error text, when given, underneath.
 */
@Composable
private fun MonthSumRow(
    name: String,
    note: String,
    text: String,
    error: String?,
    onChange: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name, color = ink, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
                )
                if (note.isNotBlank()) {
                    Text(text = note, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                }
            }
            Spacer(Modifier.width(10.dp))
            // Only digits and decimal separators, at most 10 characters.
            SumField(
                text,
                { v -> onChange(v.filter { it.isDigit() || it == ',' || it == '.' }.take(10)) },
                "0",
                true,
                false,
                error != null,
                Modifier.width(130.dp),
                KeyboardType.Decimal,
            )
        }
        if (error != null) {
            Text(
                text = error, modifier = Modifier.padding(top = 3.dp),
                color = magenta700, fontSize = 13.sp, lineHeight = 17.sp,
            )
        }
    }
}
