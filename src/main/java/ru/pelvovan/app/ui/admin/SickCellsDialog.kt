/*
 * Shows a dialog where an admin reviews a sick certificate and may overwrite each month's own
 * receipt amount before it is applied. cellValue parses field text, cellText formats amounts back,
 * and sameKop compares amounts to the kopeck. SickCellsDialog keeps the raw edits per period and
 * derives values and changes from them on every recomposition. Only changed months go to onSave,
 * and a new sum below a tenth of the old one needs a second press. CellBlock draws each month and
 * explains the current receipt through Hint lines; a multi-line estimate becomes a CellCalc table
 * built from CalcRow.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.CertPreview
import ru.pelvovan.app.data.remote.ReceiptBreakdownPart
import ru.pelvovan.app.data.remote.SickCell
import ru.pelvovan.app.data.remote.SickCells
import ru.pelvovan.app.ui.common.adminMissedLine
import ru.pelvovan.app.ui.common.moneyKop
import ru.pelvovan.app.ui.common.sickMonthWord
import ru.pelvovan.app.ui.common.sickPeriod

/**
 * Default upper bound for a cell, used when the certificate data gives no positive max of its own.
 */
private const val CELL_MAX = 1_000_000.0

/**
 * Shown under a field whenever its text does not parse to an allowed amount.
 */
private const val CELL_ERROR = "Сумма — числом от 0 до 1 000 000 ₽, например 2500 или 2362,50"

// Правки ячеек сохраняются плоским списком: месяц, текст, месяц, текст…
private val CellEditsSaver: Saver<Map<String, String>, Any> =
    listSaver<Map<String, String>, String>(
        save = { edits -> edits.flatMap { (month, text) -> listOf(month, text) } },
        restore = { flat ->
            flat.chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }
        },
    )

// Принимает «2500», «2 500», «2.500», «2362,50» (со знаком ₽ или без);
// копейки округляются, сумма вне 0..max даёт null.
internal fun cellValue(text: String, max: Double = CELL_MAX): Double? =
    text
        .replace(" ", "").replace("\u00A0", "").removeSuffix("₽")
        .let { s ->
            when {
                // Plain digits: "2500" gives 2500.0. This branch is checked first, so a number
                // without separators never reaches the grouping pattern.
                s.matches(Regex("\\d+")) -> s.toDoubleOrNull()
                // Groups of exactly three digits after "." or ",": "2.500" and "1,000,000" keep
                // only their digits and give 2500.0 and 1000000.0. "12,345" also reads as 12345,
                // not as a fraction.
                s.matches(Regex("\\d{1,3}([.,]\\d{3})+")) -> s.filter { it.isDigit() }.toDoubleOrNull()
                // One or two decimals after "." or ",": "2362,50" gives 2362.5 and "2.5" gives
                // 2.5, and rounding to whole kopecks strips float noise. Anything else, such as
                // "2362,555", "-5" or empty text, falls through to null.
                s.matches(Regex("\\d+[.,]\\d{1,2}")) ->
                    s.replace(',', '.').toDoubleOrNull()?.let { (100 * it).roundToLong() / 100.0 }
                else -> null
            }
        }
        ?.takeIf { it in 0.0..max }

// Сумма для поля ввода: целые рубли без копеек, иначе копейки через запятую.
internal fun cellText(amount: Double?): String =
    amount?.let {
        // Works in whole kopecks. 2362.5 gives k=236250, r=2362 and cop=50, so the text is
        // "2362,50". 2500.0 gives "2500", and 10.05 has cop=5, padded to "10,05". For non-negative
        // sums, cellValue reads these strings back to the same amount.
        val k = (it * 100).roundToLong()
        val r = k / 100
        val cop = k % 100
        if (cop == 0L) r.toString() else "$r,${cop.toString().padStart(2, '0')}"
    } ?: ""

/**
 * Amounts are equal when both round to the same kopeck, so 2362.499 and 2362.5 count as unchanged.
 */
private fun sameKop(a: Double, b: Double) = (a * 100).roundToLong() == (b * 100).roundToLong()

@Composable
fun SickCellsDialog(
    key: String,
    name: String,
    from: String?,
    to: String?,
    preview: CertPreview,
    cells: SickCells,
    recount: Boolean,
    onSave: (SickCellsChoice) -> Unit,
    onBack: () -> Unit,
) {
    // The certificate's own cap applies only if it is positive; zero or null falls back to
    // CELL_MAX.
    val max = cells.max?.takeIf { it > 0.0 } ?: CELL_MAX
    // Holds raw field text per period, only for months the admin typed in. It survives recreation
    // through CellEditsSaver and starts empty again when key changes.
    var edits by rememberSaveable(key, stateSaver = CellEditsSaver) {
        mutableStateOf(emptyMap<String, String>())
    }
    // После отправки кнопка гаснет, пока не сменится ключ.
    var sent by remember(key) { mutableStateOf(false) }
    // Суммы меньше десятой части прежних сохраняются только со второго нажатия.
    // Ключ содержит сами суммы: изменили ещё что-то — спросим снова.
    var lowConfirmed by rememberSaveable(key) { mutableStateOf<String?>(null) }
    // Предупреждение под формой; любая правка его сбрасывает.
    var problem by rememberSaveable(key) { mutableStateOf<String?>(null) }
    // An untouched month shows its current own amount formatted by cellText, so it parses back to
    // the same value and counts as unchanged.
    fun textOf(c: SickCell) = edits[c.period] ?: cellText(c.own)
    fun valueOf(c: SickCell) = cellValue(textOf(c), max)
    // A month counts as changed only when it has an own amount and its text parses to a different
    // kopeck sum. Text that does not parse is invalid, not changed.
    fun changed(c: SickCell) = c.own?.let { o -> valueOf(c)?.let { v -> !sameKop(v, o) } } == true

    // Only these months get an input field; CellBlock shows the rest with a no-receipt note.
    val editable = cells.months.filter { it.editable && it.receipt && it.own != null }
    // One unparsable field disables saving. The check is true on an empty list, so a certificate
    // without receipts can still be accepted.
    val valid = editable.all { valueOf(it) != null }
    val save = {
        if (valid && !sent) {
            // На сервер уходят только изменённые месяцы.
            val touched = editable.filter { changed(it) }
            // Example: own 2500 and new 200 gives 2000 < 2500, so the month is low. A new sum of
            // zero is excluded and never asks for confirmation.
            val low = touched.filter { c -> valueOf(c)!!.let { it > 0.0 && it * 10 < c.own!! } }
            // The key covers every low month together with its value, so a second press saves only
            // if none of them changed in between.
            val lowKey = low.joinToString(",") { "${it.period}=${valueOf(it)}" }
            // The first press stores the key and shows a warning that names only the first low
            // month. A second press with the same key falls to the save branch.
            if (low.isNotEmpty() && lowConfirmed != lowKey) {
                lowConfirmed = lowKey
                val c = low.first()
                problem = "${monthTitle(c.period.take(7) + "-01").replaceFirstChar { it.uppercase() }}: " +
                    "${moneyKop(valueOf(c)!!)} — меньше десятой части прежних ${moneyKop(c.own!!)}. " +
                    "Если так и есть, нажмите «Сохранить» ещё раз."
            } else {
                // Marked as sent before onSave runs, so further taps do nothing. touched may be
                // empty, and then both maps are empty.
                sent = true
                // The first map holds the new sums and the second holds the previous own sums,
                // both keyed by period and for changed months only.
                onSave(SickCellsChoice(
                    touched.associate { it.period to valueOf(it)!! },
                    touched.associate { it.period to it.own!! },
                ))
            }
        }
    }
    PoolDialog(
        title = "Перерасчёт по справке — $name",
        onDismiss = onBack,
        actions = {
            PoolButton("Отмена", onClick = onBack, variant = PoolButtonVariant.Secondary)
            PoolButton(
                if (editable.isEmpty() && !recount) "Принять справку" else "Сохранить",
                onClick = save, enabled = valid && !sent,
            )
        },
    ) {
        // Weight without fill lets the scrolling part shrink inside the dialog, so the warning
        // below it stays on screen.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            SickNote(
                if (recount) "Добавились пропуски: ${preview.lessons}"
                else listOfNotNull(
                    sickPeriod(from, to).takeIf { it.isNotBlank() },
                    "пропущено по справке: ${preview.lessons}",
                ).joinToString(" · "),
            )
            // Lines for missed lessons per month appear only when the preview lists months.
            val months = preview.months.orEmpty()
            if (months.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                months.forEach { month ->
                    Text(
                        adminMissedLine(month),
                        color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            val editNote =
                "В ячейке — сумма за сам месяц, как сейчас в квитанции (долг прошлых " +
                    "месяцев в неё не входит). Поправьте нужную: она встанет в квитанцию, " +
                    "клиенту придёт одно сообщение — только об изменённых месяцах." +
                    if (recount) "" else " Тренировки по справке не восстанавливаются."
            // With no editable months, a plate replaces the explanation, and its wording depends
            // on whether this is a recount.
            if (editable.isEmpty()) {
                SickPlate(
                    if (recount) "Квитанций за эти месяцы нет — суммы не изменятся."
                    else "Квитанций за эти месяцы нет — справка примется, суммы не изменятся. " +
                        "Тренировки по справке не восстанавливаются.",
                )
            } else {
                Text(editNote, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }

            // Every month of the certificate is listed, including months that have no field.
            cells.months.forEach { c ->
                Spacer(Modifier.height(14.dp))
                val text = textOf(c)
                val value = valueOf(c)
                val isChanged = changed(c)
                CellBlock(
                    c = c,
                    text = text,
                    value = value,
                    changed = isChanged,
                    // Любая правка сбрасывает подтверждение малых сумм и предупреждение.
                    onEdit = { v ->
                        edits = edits + (c.period to v.filter { it.isDigit() || it == ',' || it == '.' || it == ' ' }.take(13))
                        lowConfirmed = null
                        problem = null
                    },
                )
            }
        }
        // The warning from the low-sum check sits outside the scroll, under all fields.
        problem?.let {
            Text(
                it, modifier = Modifier.padding(top = 10.dp),
                color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp,
            )
        }
    }
}

@Composable
private fun CellBlock(
    c: SickCell,
    text: String,
    value: Double?,
    changed: Boolean,
    onEdit: (String) -> Unit,
) {
    // The title comes from the first seven characters of the period plus "-01"; if monthTitle
    // yields blank, the raw period is shown.
    val title = monthTitle(c.period.take(7) + "-01").replaceFirstChar { it.uppercase() }.ifBlank { c.period }
    Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
    val own = c.own
    // This is the same condition that builds editable in SickCellsDialog, so such months get only
    // a title and a note, with no field.
    if (!c.editable || !c.receipt || own == null) {
        Text("квитанции нет — сумму не поставить",
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        return
    }
    Spacer(Modifier.height(4.dp))
    SumField(
        text,
        onEdit,
        cellText(own),
        true,
        false,
        value == null,
        Modifier.width(170.dp),
        KeyboardType.Decimal,
    )
    if (value == null) {
        Text(CELL_ERROR, modifier = Modifier.padding(top = 3.dp),
            color = magenta700, fontSize = 13.sp, lineHeight = 17.sp)
    }
    // The receipt total falls back to the own amount when the cell carries none.
    val base = c.amount ?: own
    // Payments under 1 ₽ count as none. A settled receipt with paid 0.5 gets no status suffix, and
    // an unsettled one with paid 300 shows the partial sum.
    val status = when {
        c.settled && c.paid >= 1.0 -> " · оплачена"
        c.settled -> ""
        c.paid >= 1.0 -> " · не оплачена (оплачено ${moneyKop(c.paid)})"
        else -> " · не оплачена"
    }
    Hint("в квитанции ${moneyKop(base)}$status")
    // Debt from earlier months is shown once it reaches one kopeck. Month names that sickMonthWord
    // leaves blank are dropped.
    if (c.inner >= 0.01) {
        val months = c.innerMonths.map { sickMonthWord(it) }.filter { it.isNotBlank() }.joinToString(", ")
        Hint("+ долг" + (if (months.isNotBlank()) " за $months" else "") + " ${moneyKop(c.inner)}" +
            " — он в этой же квитанции, в ячейку не входит")
    }
    c.rolledInto?.takeIf { it.isNotBlank() }?.let {
        Hint("долгом входит в квитанцию за ${sickMonthWord(it)} — платят по ней")
    }
    if (c.fixed) {
        val why = listOfNotNull(
            c.reasonTitle?.takeIf { it.isNotBlank() },
            c.comment?.takeIf { it.isNotBlank() },
        ).joinToString(" — ")
        Hint("сумма уже поставлена вручную" + if (why.isNotBlank()) ": $why" else "")
    }
    // Смета из нескольких строк — столбиком, иначе готовая строка расчёта.
    if (c.breakdownParts.size > 1) {
        // The table ends with base, the current receipt amount.
        CellCalc(c.breakdownParts, base)
    } else {
        // A single-line breakdown is shown only if it reads as a formula containing " = ".
        c.breakdown?.takeIf { it.contains(" = ") }?.let {
            Hint("расчёт: $it")
        }
    }
    // Balance already applied to this receipt; under 1 ₽ it is not mentioned.
    val applied = cellBalance(c)
    if (applied >= 1.0) {
        // The month price is quoted only for cells not fixed by hand, taken from the first "month"
        // part of the estimate.
        val dayRate = if (!c.fixed)
            c.breakdownParts.firstOrNull { it.kind == "month" }?.amount else null
        // Uses the label of the balance line, capitalised, or the default word when that label is
        // absent or blank.
        val what = (c.breakdownParts.firstOrNull { it.kind == "balance" }?.label
            ?.takeIf { it.isNotBlank() } ?: "переплата").replaceFirstChar { it.uppercase() }
        Hint("$what ${moneyKop(applied)} уже вычтена: считайте пропуски от ${moneyKop(own)}" +
            (if (dayRate != null) ", а не от цены ${moneyKop(dayRate)}" else "") +
            ". При сумме рукой она так и останется зачтённой.", strong = true)
    }
    // Credit from another certificate already subtracted from this month, mentioned from 1 ₽.
    if (c.creditIn >= 1.0) {
        Hint("в сумме уже вычтен перерасчёт по другой справке −${moneyKop(c.creditIn)}" +
            " — второй раз он не вычтется")
    }
    // The before/after line and the hints below appear only for a valid, changed sum.
    if (value != null && changed) {
        Text("было ${moneyKop(own)} → станет ${moneyKop(value)}",
            modifier = Modifier.padding(top = 4.dp),
            color = ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
        // Allows half a kopeck of tolerance. A sum raised from 2000 to 2100 gets the warning with
        // an increase of 100.
        if (value > own + 0.005) {
            Hint(
                "сумма выросла на ${moneyKop(value - own)} — перерасчёт по " +
                    "больничному квитанцию уменьшает. " +
                    if (applied >= 1.0)
                        "В прежних ${moneyKop(own)} уже вычтена переплата " +
                            "${moneyKop(applied)} — не считайте от цены месяца."
                    else "Проверьте, от какой суммы считали.",
                strong = true,
            )
        }
        // Payment is compared with the new month sum plus the carried debt. Value 1000, inner 500
        // and paid 2000 give an overpayment of 500.
        val total = value + c.inner
        if (c.paid - total >= 1.0) {
            Hint("оплачено ${moneyKop(c.paid)} — переплата ${moneyKop(c.paid - total)}: её разберут в " +
                "«Оплатах» или к следующей квитанции сервер разложит сам (сперва долг, остаток на баланс)", strong = true)
        } else if (total < 0.01 && c.paid < 1.0) {
            // Reached when the new total is under a kopeck and less than 1 ₽ was paid, for example
            // value 0 with no debt.
            Hint("0 ₽ — за месяц платить не нужно: месяц закроется нулевой оплатой", strong = true)
        }
    }
}

// Уже зачтённая переплата: строка «balance» из сметы, а без неё — поле ячейки.
private fun cellBalance(c: SickCell): Double =
    c.breakdownParts.firstOrNull { it.kind == "balance" }?.amount ?: c.balanceApplied

// Смета квитанции столбиком: строки со знаками и итог.
@Composable
private fun CellCalc(parts: List<ReceiptBreakdownPart>, total: Double) {
    // The first part has no sign. Each later part gets "− " for "-" or "−" and "+ " for any other
    // sign, null included. Parts 3000 and −500 give the rows "3000" and "− 500", then the total
    // row.
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        parts.forEachIndexed { i, p ->
            val sign = if (i == 0) "" else if (p.sign == "-" || p.sign == "−") "− " else "+ "
            // A non-blank note is appended to the label in parentheses.
            val note = p.note?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
            CalcRow(sum = sign + moneyKop(p.amount), words = p.label + note)
        }
        // The total is the value passed in; the parts are not summed here.
        CalcRow(sum = "= ${moneyKop(total)}", words = "в квитанции сейчас", strong = true)
    }
}

@Composable
private fun CalcRow(sum: String, words: String, strong: Boolean = false) {
    val weight = if (strong) FontWeight.SemiBold else FontWeight.Normal
    Row(Modifier.fillMaxWidth().padding(top = 2.dp),
        horizontalArrangement = Arrangement.Start) {
        // A fixed-width, right-aligned sum column keeps signs and amounts lined up across rows,
        // and the words take the remaining width.
        Text(sum, modifier = Modifier.width(96.dp),
            color = ink, fontSize = 13.sp, fontWeight = weight,
            textAlign = TextAlign.End, lineHeight = 17.sp)
        Spacer(Modifier.width(8.dp))
        Text(words, modifier = Modifier.weight(1f),
            color = if (strong) ink else neutral700, fontSize = 13.sp,
            fontWeight = weight, lineHeight = 17.sp)
    }
}

@Composable
private fun Hint(text: String, strong: Boolean = false) {
    // Strong hints use the warning colour and semibold; plain ones are grey and normal weight.
    Text(text, modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
        color = if (strong) magenta700 else neutral700,
        fontSize = 13.sp,
        fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal,
        lineHeight = 17.sp)
}
