/*
 * Builds the admin dialog that sets a child's class start date and the amount due for each month,
 * plus the line that sums up a saved result. The chosen date, the typed amounts and a validation
 * message are state tied to facts.athleteId. On each recomposition every month's field and hint
 * are recomputed from that state through textOf, which picks a typed value or the date-dependent
 * fallback. Saving checks the date against facts.range, turns every unlocked month into an amount
 * and calls onSave only when no message was raised. Amounts are read with readRub and shown with
 * moneyText, both rounded to kopecks.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.StartDateDone
import ru.pelvovan.app.data.remote.StartDateFacts
import ru.pelvovan.app.data.remote.StartDateMonth

/**
 * The «start of classes» dialog. Months before the chosen date default to 0,
 * the start month has to be typed in, later months default to the family
 * price. Locked receipts are shown as a plain sum. Saving hands the date and
 * the per-month amounts to [onSave].
 */
@Composable
fun StartDateDialog(
    facts: StartDateFacts,
    busy: Boolean,
    error: String?,
    onSave: (date: String, months: Map<String, Double>) -> Unit,
    onClose: () -> Unit,
) {
    // Saveable and keyed by athleteId, so the date survives recreation and resets when another
    // child's facts arrive. A missing saved date starts as an empty field.
    var date by rememberSaveable(facts.athleteId) { mutableStateOf(facts.date ?: "") }
    // month -> (typed text, start month it was typed for). A stale edit (the
    // date was moved since) is ignored: the field falls back to the
    // date-dependent default without losing what was typed.
    val edits = remember(facts.athleteId) { mutableStateMapOf<String, Pair<String, String?>>() }
    // Plain remember, so the message is lost on recreation. Any edit of the date or of an amount
    // clears it.
    var problem by remember(facts.athleteId) { mutableStateOf<String?>(null) }
    // Month of the chosen date, once the field holds at least "yyyy-MM".
    val start = date.takeIf { it.length >= 7 }?.take(7)
    val price = facts.familyPrice

    // Dismissing the dialog is ignored while a save is running, and the Cancel button is disabled
    // then too.
    PoolDialog(
        title = "Начало занятий: ${facts.child}",
        onDismiss = remember(busy, onClose) { { if (!busy) onClose() } },
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            PoolButton(
                if (busy) "Сохраняем…" else "Сохранить",
                onClick = remember(date, edits, start, facts, price, onSave) {
                    {
                        // The edits map is the same instance on every recomposition, so this
                        // lambda reads its current contents when clicked. Each click starts with
                        // no message, and the first failing check below sets one.
                        problem = null
                        when {
                            date.isBlank() -> problem = "Выберите дату начала занятий"
                            // A plain string comparison, which follows calendar order as long as
                            // both sides share one zero-padded date format.
                            date < facts.range.min || date > facts.range.max -> {
                                problem = "Дата — с ${formatDate(facts.range.min)} по " +
                                    formatDate(facts.range.max)
                            }
                            else -> {
                                val startMonth = date.take(7)
                                // Keeps the order of facts.months. Locked months never enter it,
                                // so onSave gets amounts only for months that can still change.
                                val map = linkedMapOf<String, Double>()
                                for (m in facts.months) {
                                    if (m.receipt?.locked == true) continue
                                    val text = textOf(edits, start, facts, price, m).trim()
                                    // With no text, the start month or a later month with no
                                    // receipt yet must be typed, and the save stops. An earlier
                                    // month counts as 0. A later month that already has a receipt
                                    // is left out of the map.
                                    if (text.isEmpty()) {
                                        // && binds tighter than ||, so the missing-receipt test
                                        // applies only to months after the start.
                                        if (m.period == startMonth || m.receipt == null &&
                                            m.period > startMonth
                                        ) {
                                            problem = "Впишите сумму за ${monthWord(m.period)}"
                                        } else if (m.period < startMonth) {
                                            map[m.period] = 0.0
                                            continue
                                        } else continue
                                        // Reached only from the first branch above, once the
                                        // message has been set.
                                        break
                                    }
                                    // For example, "1 500,5" reads as 1500.5, while "abc" or
                                    // "2000000" gives null and stops the loop with a message.
                                    val v = readRub(text)
                                    if (v == null) {
                                        problem = "Сумма за ${monthWord(m.period)} — числом от " +
                                            "0 до 1 000 000 ₽"
                                        break
                                    }
                                    map[m.period] = v
                                }
                                // Any message set in the loop blocks the save, and the dialog
                                // shows that message instead.
                                if (problem == null) onSave(date, map)
                            }
                        }
                    }
                },
                enabled = !busy,
            )
        },
    ) {
        Column(
            Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState()),
        ) {
            // Price suffix for the help text, empty when the family has no price.
            val p = if (price != null) " (${moneyText(price)})" else ""
            Text(
                "Поменяйте дату — суммы по месяцам подстроятся. До даты начала " +
                    "квитанция 0 ₽, месяц начала — впишите сумму, дальше — цена семьи$p. " +
                    "Семье придёт одно уведомление.",
                color = neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(12.dp))

            DateField(
                value = date,
                onChange = { date = it; problem = null },
                label = "Дата начала занятий",
                enabled = !busy,
            )
            Spacer(Modifier.height(12.dp))
            Text("Сумма к оплате", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

            for (m in facts.months) {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // monthTitle is given the first day of the period, and the title's first
                        // letter is capitalized for the row label.
                        val t = monthTitle("${m.period}-01")
                        Text(t.replaceFirstChar { it.uppercase() }, color = ink, fontSize = 15.sp)
                        val hint = hint(start, edits, facts, price, m)
                        Text(
                            hint,
                            color = neutral700,
                            fontSize = 12.5.sp,
                            lineHeight = 16.sp,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // A locked receipt shows its own sum as text. Every other month gets an
                    // editable field.
                    val locked = m.receipt?.locked == true
                    val fix = m.receipt?.own
                    if (locked && fix != null) {
                        // Locked receipt — a plain sum, not an input.
                        Text(moneyText(fix), color = ink, fontSize = 15.sp)
                    } else {
                        val text = textOf(edits, start, facts, price, m)
                        PoolField(
                            value = text,
                            onChange = {
                                edits[m.period] = it to start
                                problem = null
                            },
                            enabled = !busy,
                            keyboardType = KeyboardType.Decimal,
                            modifier = Modifier.width(120.dp),
                        )
                    }
                }
            }

            (problem ?: error)?.let {
                // A local validation message is shown in preference to the error passed in.
                Spacer(Modifier.height(10.dp))
                Text(it, color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.padding(bottom = 4.dp))
            }
        }
    }
}

/** The value a month shows when nothing was typed. Everything here depends on
 *  the date, so editing the date re-runs it. */
private fun fallback(
    start: String?,
    facts: StartDateFacts,
    price: Double?,
    m: StartDateMonth,
): String =
    when {
        // Until the date holds a month, each field shows the current receipt, or stays empty when
        // there is none.
        start == null -> m.receipt?.let { rub(it.own) } ?: ""
        m.period < start -> "0"
        m.period == start -> {
            // The current receipt is offered only when the chosen month is the month of the saved
            // date. A newly picked start month starts empty, so its amount has to be typed.
            if (m.receipt != null && facts.date?.take(7) == start) rub(m.receipt.own) else ""
        }
        // Later months keep their existing receipt amount. Months without a receipt take the
        // family price, or stay empty when there is no price.
        m.receipt != null -> rub(m.receipt.own)
        else -> price?.let { rub(it) } ?: ""
    }

/** What the field shows: what was typed if it was typed for the chosen date,
 *  otherwise the date-dependent fallback. */
private fun textOf(
    edits: Map<String, Pair<String, String?>>,
    start: String?,
    facts: StartDateFacts,
    price: Double?,
    m: StartDateMonth,
): String {
    val e = edits[m.period]
    // An edit made while start was null matches only as long as start stays null.
    return if (e != null && e.second == start) e.first else fallback(start, facts, price, m)
}

/** What a month holds on the finance screen right now. */
private fun now(m: StartDateMonth): String {
    // Debt is mentioned only when it is positive, e.g. "сейчас 1 500 ₽ и долг 300 ₽ прошлых
    // месяцев".
    val r = m.receipt ?: return "квитанции нет"
    return "сейчас ${moneyText(r.own)}${
        if (r.debt > 0) " и долг ${moneyText(r.debt)} прошлых месяцев" else ""
    }"
}

/** The explanation line under each month. */
private fun hint(
    start: String?,
    edits: Map<String, Pair<String, String?>>,
    facts: StartDateFacts,
    price: Double?,
    m: StartDateMonth,
): String {
    // Locked months get a fixed explanation before any parsing. paidVia names the month whose
    // receipt carried this one as debt.
    if (m.receipt?.locked == true) {
        val v = m.receipt.paidVia
        return if (v != null) {
            "ушла долгом в квитанцию за ${monthWord(v)}, " +
                "по ней уже платили — не меняется"
        } else {
            "по ней уже платили (${moneyText(m.receipt.paid)}) — не меняется"
        }
    }
    val txt = textOf(edits, start, facts, price, m).trim()
    // An empty field gives v = null without being bad. Only non-empty text that readRub rejects
    // produces the range message.
    val v: Double? = txt.takeIf { it.isNotEmpty() }?.let { readRub(it) }
    val bad = if (txt.isNotEmpty() && v == null) "числом от 0 до 1 000 000 ₽" else null
    // The cases are tried in order, so bad input wins over everything else. The last branch
    // compares in kopecks: 1500.0 typed against a stored 1499.999 gives 150000 both times, so the
    // month reads as unchanged.
    when {
        bad != null -> return bad
        start == null -> return now(m)
        // Only a positive typed amount counts as a charge before the start. A typed 0 falls
        // through to the 0 ₽ or no-receipt wording.
        m.period < start -> return if (v != null && v > 0) {
            "до начала занятий, вписано вами — " +
                (if (m.receipt != null) "квитанция станет" else "будет квитанция") +
                " ${moneyText(v)}"
        } else if (m.receipt != null) {
            "до начала занятий — квитанция станет 0 ₽ (${now(m)})"
        } else {
            "до начала занятий — квитанции не будет"
        }
        // A typed amount for the start month falls through to the receipt cases below.
        m.period == start && v == null -> return "месяц начала — впишите сумму (${now(m)})"
        m.receipt == null -> return if (v != null) "будет выставлена на ${moneyText(v)}" else "впишите сумму (${now(m)})"
        else -> return if (v == null || ((v * 100).roundToLong()) ==
            ((m.receipt.own * 100).roundToLong())
        ) {
            "не меняется (${now(m)})"
        } else {
            "изменится: ${now(m)}"
        }
    }
}

/** Field text for an amount: whole rubles, or rubles with a comma before kopecks. */
private fun rub(v: Double): String =
    if ((v * 100).roundToLong() % 100 == 0L) "${(v * 100).roundToLong() / 100}"
    else (((v * 100).roundToLong()) / 100.0).toString().replace('.', ',')

/** Rubles, floor 0 cap 1 000 000, rounded to kopecks; null = does not read as
 *  a number. */
private fun readRub(text: String): Double? {
    // Spaces and no-break spaces are removed, then a comma becomes a point. NaN and values outside
    // 0..1 000 000 give null. For example, "1 234,567" becomes 1234.567.
    val v = text.replace(" ", "").replace('\u00a0', ' ').replace(" ", "").replace(',', '.').toDoubleOrNull()
        ?.takeIf { it >= 0 && it <= 1_000_000 } ?: return null
    // Rounds to kopecks, so 1234.567 becomes 1234.57.
    return (v * 100).roundToLong() / 100.0
}

/** "1 234,56 ₽" — thousands with space, sub-rouble part after comma. */
private fun moneyText(v: Double): String {
    // Works in whole kopecks to avoid fractional noise: 1234567.8 gives 123456780 kopecks.
    val kop = (v * 100).roundToLong()
    val rub = kop / 100
    // Reverses the digits, groups them by three from the right and reverses back, so 1234567
    // becomes "1 234 567".
    val s = rub.toString().reversed().chunked(3).joinToString(" ").reversed()
    // The kopeck part is padded to two digits: 80 stays ",80" and 5 becomes ",05".
    return if (kop % 100 == 0L) "${s} ₽" else "${s},${(kop % 100).toString().padStart(2, '0')} ₽"
}

/** The month name of a period: the first word of its title. */
private fun monthWord(period: String): String =
    monthTitle("${period.take(7)}-01").substringBefore(' ')

/**
 * The completion line: the new start date, the corrected and the newly issued
 * months, and a closing note when nothing changed or the family was notified.
 */
fun startDateDoneWords(name: String, done: StartDateDone): String {
    // formatDate is followed by the first four characters of done.date, used as the year.
    val date = "${formatDate(done.date)} ${done.date.take(4)}"
    val parts = mutableListOf("$name: начало занятий — $date")
    val changed = done.changed
    if (changed.isNotEmpty()) {
        parts += "поправлено: " +
            changed.joinToString(", ") { "${monthWord(it.month)} ${moneyText(it.now)}" }
    }
    // Only months whose how is "issued" count as newly issued. A missing issued block counts as
    // none.
    val novel = (done.issued?.months ?: emptyList()).filter { it.how == "issued" }
    if (novel.isNotEmpty()) {
        parts += "выставлено: " +
            novel.joinToString(", ") { "${monthWord(it.period)} ${moneyText(it.amount ?: 0.0)}" }
    }
    // The closing note is either "no change" or, when something changed and the family was
    // notified, the notification note, never both.
    if (changed.isEmpty() && novel.isEmpty()) parts += "квитанции не изменились"
    else if (done.notified) parts += "семье одно уведомление"
    // The parts are joined with "; " into one line.
    return parts.joinToString("; ")
}
