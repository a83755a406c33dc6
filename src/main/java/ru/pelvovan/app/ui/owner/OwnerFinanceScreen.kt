/*
 * Renders the pool owner's finance screen in Compose from the state flow of an
 * OwnerFinanceViewModel. OwnerFinanceScreen collects that state and shows one of three things: the
 * new-expense form while the remembered addingExpense flag is true, a loading or error placeholder
 * while the data or its report is missing, or a LazyColumn filled by ownerFinanceScreenContent.
 * The content builder adds a header, then optional sections for spending by category, the monthly
 * chart, coaches, LTV, churn and expenses, and each row is delegated to a small row composable.
 * Period changes, custom dates, retries and new expenses all go back through the view model. The
 * screen itself keeps only the addingExpense flag and the form's field values.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.min
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ProgressBar
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.cyan400
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral400
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolCornerTiny
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ChurnMonth
import ru.pelvovan.app.data.remote.CoachMoney
import ru.pelvovan.app.data.remote.ExpenseCategory
import ru.pelvovan.app.data.remote.ExpenseItem
import ru.pelvovan.app.data.remote.FinanceCategoryTotal
import ru.pelvovan.app.data.remote.FinanceMonth
import ru.pelvovan.app.data.remote.FinanceReport
import ru.pelvovan.app.data.remote.LtvRow
import ru.pelvovan.app.data.remote.LtvSummary
import ru.pelvovan.app.data.remote.OwnerFinance

// Builds the lazy list content of the owner finance screen: the header and the
// category, monthly, coach, LTV, churn and expense sections.
private fun LazyListScope.ownerFinanceScreenContent(
    report: FinanceReport,
    data: OwnerFinance,
    onBack: () -> Unit,
    viewModel: OwnerFinanceViewModel,
    state: State<OwnerFinanceState>,
    addingExpense: MutableState<Boolean>,
) {
    // The header is always the first item. state.value is read inside the item, so the header
    // shows the current period, custom dates, message and error.
    item {
        ownerFinanceHeader(report, onBack, viewModel, state.value)
    }
    // Category amounts arrive as strings. Entries that don't parse, or that parse to zero or less,
    // are dropped. For example, "0" and "abc" are skipped and "1500.00" is kept.
    val spentCats = report.byCategory.filter { (it.amount.toDoubleOrNull() ?: 0.0) > 0.0 }
    // The section kicker and its rows appear only when at least one category has positive
    // spending.
    if (spentCats.isNotEmpty()) {
        item { spentSectionHeader() }
        // Keys must be unique across the whole LazyColumn. The "cat-" prefix keeps these keys
        // apart from other sections, so within this section each category name must still be
        // unique.
        items(
            items = spentCats,
            key = { "cat-${it.name}" },
        ) { categoryItemContent(spentCats, report, it) }
    }
    // A chart needs at least two months. With zero or one month the whole block is skipped.
    if (report.monthly.size > 1) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                SectionKicker("Год по месяцам")
                MonthlyChart(report.monthly)
            }
        }
    }
    // The coach section is added only when the finance data lists at least one coach.
    if (data.byCoach.isNotEmpty()) {
        item {
            coachSectionHeader()
        }
        val coaches = data.byCoach
        // Coach rows are keyed by coachId with a "coach-" prefix, so a coach keeps its list slot
        // when the data refreshes.
        items(
            items = coaches,
            key = { "coach-${it.coachId}" },
        ) { coachItemContent(coaches, it) }
    }
    // The LTV block needs both a non-null ltv object and at least one row. The summary note is
    // built from ltv.summary, which may itself be null.
    data.ltv?.let { ltv ->
        if (ltv.items.isNotEmpty()) {
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    SectionKicker("Кто сколько принёс")
                    // ltvNote falls back to a plain "all time" caption when the summary has no
                    // usable average, so this text is never empty.
                    Text(
                        ltvNote(ltv.summary),
                        color = neutral700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            }
            val ltvRows = ltv.items
            // LTV rows are keyed by athleteId, so an athlete appearing twice would break key
            // uniqueness.
            items(
                items = ltvRows,
                key = { "ltv-${it.athleteId}" },
            ) { ltvItemContent(ltvRows, it) }
        }
    }
    // Months where both active and churned are zero are dropped. A month with active = 0 and
    // churned = 2 is kept.
    val churnRows = data.churn.filter { it.active > 0 || it.churned > 0 }
    if (churnRows.isNotEmpty()) {
        item {
            churnSectionHeader()
        }
        // Churn rows are keyed by the month string, which must not repeat within the list.
        items(
            items = churnRows,
            key = { "churn-${it.month}" },
        ) { churnItemContent(churnRows, it) }
    }
    // The expense section header with its add button is always present, even with no expenses, so
    // the form can still be opened.
    item {
        ownerFinanceExpensesItem(data, addingExpense)
    }
    // An empty expense list gets a single placeholder item. Otherwise each expense becomes a row
    // keyed by its id.
    if (data.expenses.isEmpty()) {
        item {
            expensesEmptyState()
        }
    } else {
        val expenses = data.expenses
        items(
            items = expenses,
            key = { "expense-${it.id}" },
        ) { expenseItemContent(expenses, it) }
    }
    // The footer item is added last, after every optional section.
    item { footerSection() }
}

// Form for recording a new expense: amount, date, comment, category and,
// for salary payments, the coach who receives it.
@Composable
private fun OwnerNewExpenseScreen(viewModel: OwnerFinanceViewModel, onBack: () -> Unit) {
    // collectAsStateWithLifecycle reads the same view model state the parent screen uses. When
    // data is still null, both lists below fall back to empty.
    val data = viewModel.state.collectAsStateWithLifecycle().value.data
    val categories = data?.categories.orEmpty()
    val coaches = data?.coaches.orEmpty()
    // The initial category is taken once, at first composition, because remember has no keys. If
    // categories are empty at that moment, category stays null until the user taps one.
    var category by remember { mutableStateOf(categories.firstOrNull()) }
    var coachId by remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    var spentOn by remember { mutableStateOf(today()) }
    var comment by remember { mutableStateOf("") }
    // The value is copied into a local val so the null checks below can smart-cast it, which a
    // delegated var does not allow.
    val picked = category
    // A comma is accepted as the decimal separator: "1500,50" becomes 1500.5. Input such as
    // "1.2.3" gives null, which keeps submission disabled.
    val amountValue = amount.replace(',', '.').trim().toDoubleOrNull()
    // Only the kind string "salary" is treated as a coach payment. Any other kind, or no category,
    // skips the coach requirement.
    val isSalary = picked?.kind == "salary"
    // Submission needs a category, an amount above zero, and a coach for salary. For example, "0"
    // parses to 0.0 and fails the > 0 check.
    val canSubmit = picked != null && amountValue != null && amountValue > 0 &&
        (!isSalary || coachId != null)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Новый расход", subtitle = "попадёт в отчёт за период", onBack = onBack)
            PoolField(
                value = amount,
                onValueChange = { input -> amount = input.filter { it.isDigit() || it == ',' || it == '.' } },
                label = "Сумма, ₽",
                placeholder = "0",
                modifier = Modifier.fillMaxWidth(),
                keyboardType = KeyboardType.Number,
            )
            Spacer(Modifier.height(14.dp))
            DateField(value = spentOn, onChange = { spentOn = it }, label = "Дата расхода")
            Spacer(Modifier.height(14.dp))
            PoolField(
                value = comment,
                onValueChange = { comment = it },
                label = "Комментарий",
                placeholder = "за что заплатили",
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
            )
            Spacer(Modifier.height(14.dp))
            Text("Статья", color = ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 16.sp)
        }
        // Each category gets its own radio row. A tap on any row, even the one already selected,
        // also clears the chosen coach, so a salary recipient never carries over to another
        // category.
        categories.forEach { item ->
            val selected = picked?.id == item.id
            PoolRadio(
                selected = selected,
                onClick = {
                    category = item
                    coachId = null
                },
                title = item.name,
                subtitle = expenseKindText(item.kind),
            )
        }
        // Выплата тренеру обязана точно указывать получателя — кому заплатили.
        if (isSalary) {
            Column(Modifier.padding(start = poolScreenPadding, top = 14.dp, end = poolScreenPadding)) {
                Text("Кому выплата", color = ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 16.sp)
            }
            // With no coaches loaded, coachId stays null, so a salary expense can't be submitted
            // and the warning explains why.
            if (coaches.isEmpty()) {
                Text(
                    text = "Список тренеров не загрузился — выплату без получателя вносить нельзя.",
                    color = magenta700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(vertical = 8.dp, horizontal = poolScreenPadding),
                )
            }
            coaches.forEach { coach ->
                val selected = coachId == coach.coachId
                // The rate is optional per coach. When it is null the subtitle says no rate is set
                // instead of formatting a number.
                val rate = coach.ratePerSession
                val rateLabel = when {
                    rate == null -> "ставка не задана"
                    else -> "ставка ${money(rate)} за тренировку"
                }
                PoolRadio(
                    selected = selected,
                    onClick = { coachId = coach.coachId },
                    title = coach.name,
                    subtitle = rateLabel,
                )
            }
        }
        Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 14.dp)) {
            // The amount is truncated to a whole number for the button label only: 1500.99 is
            // shown as money(1500). The unrounded value is what gets submitted.
            val sum = amountValue?.let { " · ${money(it.toLong())}" } ?: ""
            PoolButton(
                text = "Внести$sum",
                onClick = {
                    if (picked != null && amountValue != null) {
                        viewModel.addExpense(picked.id, amountValue, spentOn, coachId, comment)
                        // onBack runs right after addExpense is called, without waiting for a
                        // result. In OwnerFinanceScreen it resets addingExpense, which returns to
                        // the report.
                        onBack()
                    }
                },
                enabled = canSubmit,
                fullWidth = true,
            )
        }
        Spacer(Modifier.height(28.dp))
    }
}

// Finance row for one coach: the name and profit, session and attendance counts,
// income, payroll and paid-out amounts, and rating and complaint tags when they apply.
@Composable
private fun CoachMoneyRow(coach: CoachMoney) {
    // Income and payroll strings that fail to parse count as 0.0, so a bad value shows as zero
    // rather than failing.
    val income = coach.income.toDoubleOrNull() ?: 0.0
    val payroll = coach.payroll.toDoubleOrNull() ?: 0.0
    // Profit is income minus payroll. For example, 12000 − 15000 = −3000, which is drawn in
    // magenta.
    val profit = income - payroll
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(coach.coachName.ifBlank { "Без имени" }, modifier = Modifier.weight(1f),
                fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, color = ink, lineHeight = 20.sp)
            Spacer(Modifier.width(8.dp))
            // Profit is truncated toward zero before formatting, so −3000.7 is shown as −3000.
            Text(money(profit.toLong()), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                color = if (profit < 0.0) magenta700 else ink,
                lineHeight = 19.sp)
        }
        Text("${plural(coach.sessions, "тренировка", "тренировки", "тренировок")} · ${plural(coach.attendances, "посещение", "посещения", "посещений")}",
            fontSize = 13.sp, color = neutral700, lineHeight = 18.sp)
        // These three amounts are passed to money as the raw strings, not as the parsed values
        // used for profit.
        Text("доход ${money(coach.income)} · зарплата ${money(coach.payroll)} · выплачено ${money(coach.paidOut)}",
            fontSize = 13.sp, color = neutral700, lineHeight = 18.sp)
        // The tag row is drawn only when there is a rating or at least one complaint, so coaches
        // with neither get no empty spacing.
        if (coach.rating != null || coach.negativeReviews > 0) {
            FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                coach.rating?.let {
                    // A rating of 4.0 or more is tagged Ok. Anything lower, such as 3.9, is tagged
                    // Wait.
                    Tag("оценка $it", if (it >= 4.0) RowStatus.Ok else RowStatus.Wait)
                }
                if (coach.negativeReviews > 0) {
                    Tag(plural(coach.negativeReviews, "жалоба", "жалобы", "жалоб"), RowStatus.Crit)
                }
            }
        }
    }
}

// One athlete's LTV card: name and total paid, payment count with monthly
// average, then contact and last-visit details.
@Composable
private fun LtvRowView(row: LtvRow) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                row.athleteName.ifBlank { "Без имени" },
                color = ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            Text(money(row.totalPaid), color = ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
        }
        Text("${plural(row.payments, "платёж", "платежа", "платежей")} · ${money(row.avgPerMonth)} в месяц", color = neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        // A blank contact name is treated like a missing one and left out of the line.
        val contact = row.contactName?.takeIf { it.isNotBlank() }
        // A null last visit produces the "never came" text, so this line always has at least one
        // part.
        val lastVisit = row.lastVisit?.let { "последний раз был ${formatDate(it)}" } ?: "ни разу не приходил"
        Text(listOfNotNull(contact, lastVisit).joinToString(" · "), color = neutral700, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

// One row of the churn table: the month title and active count on the left,
// the churned count on the right.
@Composable
private fun ChurnRow(month: ChurnMonth) {
    Row(Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.Bottom) {
        Column(Modifier.weight(1f)) {
            // The month string gets "-01" appended to make a first-of-month date for monthTitle.
            // If monthTitle returns blank, the raw month string is shown instead.
            Text(
                monthTitle("${month.month}-01").ifBlank { month.month },
                color = ink, fontWeight = FontWeight.SemiBold, fontSize = 15.5.sp, lineHeight = 20.sp
            )
            Text(
                plural(month.active, "человек ходил", "человека ходили", "человек ходили"),
                color = neutral700, fontSize = 13.sp, lineHeight = 18.sp
            )
        }
        Spacer(Modifier.width(8.dp))
        // A positive churn count gets a minus sign and magenta colour. Zero, or any negative
        // value, is shown as "0" in grey.
        Text(
            if (month.churned > 0) "−${month.churned}" else "0",
            color = if (month.churned > 0) magenta700 else neutral700,
            fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 19.sp
        )
    }
}

// Monthly income and expense bars, with the month labels under them and a legend.
@Composable
private fun MonthlyChart(monthly: List<FinanceMonth>) {
    // Amounts that fail to parse count as 0.0. Both lists keep the same length and order as
    // monthly, which the index loop below relies on.
    val income = monthly.map { it.income.toDoubleOrNull() ?: 0.0 }
    val expense = monthly.map { it.expense.toDoubleOrNull() ?: 0.0 }
    // The peak is the largest value across incomes and expenses together, so both bar colours
    // share one scale. For example, incomes [100, 300] and expenses [200, 50] give a peak of 300,
    // and the first income bar is 100/300 of 72dp, or 24dp.
    val peak = (income + expense).maxOrNull() ?: 0.0

    // When every value is zero or unparsable there is nothing to scale against. A text line
    // replaces the chart, which also avoids dividing by zero.
    if (peak <= 0.0) {
        Text("За год движения денег не было.", fontSize = 14.sp, lineHeight = 19.sp, color = neutral700)
        return
    }

    Row(
        modifier = Modifier.fillMaxWidth().height(72.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each month gets an equal-width slot holding its income bar and its expense bar side by
        // side, 1dp apart.
        monthly.indices.forEach { i ->
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Bar(income[i] / peak, cyan400, Modifier.weight(1f))
                Bar(expense[i] / peak, neutral400, Modifier.weight(1f))
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        monthly.forEach { m ->
            Text(
                m.month.takeLast(2).trimStart('0'),
                modifier = Modifier.weight(1f),
                fontSize = 9.5.sp, lineHeight = 12.sp, color = neutral700, textAlign = TextAlign.Center,
            )
        }
    }

    // The legend is built as coloured square glyphs within text, independent of ChartLegend below.
    FlowRow(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(AnnotatedString("■", SpanStyle(cyan400)) + AnnotatedString(" доходы"), fontSize = 11.sp, lineHeight = 14.sp, color = neutral700, fontWeight = FontWeight.Bold)
        Text(AnnotatedString("■", SpanStyle(neutral400)) + AnnotatedString(" расходы"), fontSize = 11.sp, lineHeight = 14.sp, color = neutral700, fontWeight = FontWeight.Bold)
    }
}

// Bar height is the fraction of 72dp; a non-zero fraction is drawn at least 1dp tall.
@Composable
private fun Bar(fraction: Double, color: Color, modifier: Modifier = Modifier) {
    // Fractions outside 0..1 are clamped, so a negative value draws nothing and anything above the
    // peak stops at 72dp.
    var height = (fraction.coerceIn(0.0, 1.0) * 72.0).dp
    // For example, a fraction of 0.005 gives 0.36dp, which is raised to 1dp so a small month stays
    // visible. A fraction of exactly zero stays at 0dp.
    if (fraction > 0.0 && height < 1.dp) height = 1.dp
    Box(modifier.height(height).clip(RoundedCornerShape(poolCornerTiny)).background(color))
}

/**
 * A 10dp rounded colour swatch followed by its label, centred vertically in one row.
 */
@Composable
internal fun ChartLegend(color: Color, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(RoundedCornerShape(poolCornerTiny)).background(color))
        Text(text, color = neutral700, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

/** Подпись к LTV: значение считается за всё время, а не за выбранный период. */
private fun ltvNote(summary: LtvSummary?): String {
    // The average LTV arrives as a string. A missing summary, an unparsable value, or one of zero
    // or less all lead to the short fallback note.
    val ltv = summary?.avgLtv?.toDoubleOrNull()
    if (summary == null || ltv == null || ltv <= 0.0) return "За всё время, а не за выбранный период."
    // The average lifetime is rounded to whole months: 5.6 becomes 6 and 0.4 becomes 0.
    val months = summary.avgLifetimeMonths?.toDoubleOrNull()?.roundToInt()
    val avg = money(ltv.toLong())
    // The lifetime part is omitted when months is null or rounds to zero, so the sentence never
    // says "for 0 months".
    val life = if (months != null && months > 0) " за ${plural(months, "месяц", "месяца", "месяцев")}" else ""
    return "За всё время. Средний клиент — $avg$life, платящих: ${summary.clients}."
}

/**
 * Maps an expense kind to its caption. Any kind other than "fixed" or "salary", including null, is
 * labelled as a variable expense.
 */
fun expenseKindText(kind: String?): String = when (kind) {
    "fixed" -> "постоянный расход"
    "salary" -> "зарплата"
    else -> "переменный расход"
}

/**
 * Returns null unless both bounds are present and non-blank, so the header shows no subtitle for a
 * half-set period.
 */
private fun periodText(from: String?, to: String?): String? =
    if (from.isNullOrBlank() || to.isNullOrBlank()) null else "${formatDate(from)} — ${formatDate(to)}"

/** Expense section: title, add button, and a hint when there are no expense categories. */
@Composable
private fun LazyItemScope.ExpenseSection(data: OwnerFinance, addingExpense: MutableState<Boolean>) {
    Column(
        modifier = Modifier.padding(horizontal = poolScreenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionKicker("Расходы за период")
        PoolButton(
            text = "Внести расход",
            onClick = { addingExpense.value = true },
            variant = PoolButtonVariant.Secondary,
            enabled = data.categories.isNotEmpty(),
        )
        if (data.categories.isEmpty()) {
            Text(
                text = "Статей расхода нет — их заводят в кабинете на сайте.",
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

private fun readFinanceState(state: State<OwnerFinanceState>): OwnerFinanceState = state.value

private fun readCategory(categoryState: MutableState<ExpenseCategory?>): ExpenseCategory? = categoryState.value

private fun writeCategory(categoryState: MutableState<ExpenseCategory?>, category: ExpenseCategory?) {
    categoryState.value = category
}

private fun readCoachId(coachIdState: MutableState<String?>): String? = coachIdState.value

private fun writeCoachId(coachIdState: MutableState<String?>, value: String?) {
    coachIdState.value = value
}

private fun readAmount(amountState: MutableState<String>): String = amountState.value

private fun writeAmount(amountState: MutableState<String>, value: String) {
    amountState.value = value
}

private fun readSpentOn(spentOnState: MutableState<String>): String = spentOnState.value

private fun writeSpentOn(spentOnState: MutableState<String>, value: String) {
    spentOnState.value = value
}

private fun readComment(commentState: MutableState<String>): String = commentState.value

private fun writeComment(commentState: MutableState<String>, value: String) {
    commentState.value = value
}

private fun onCategoryPicked(
    item: ExpenseCategory,
    categoryState: MutableState<ExpenseCategory?>,
    coachIdState: MutableState<String?>
) {
    writeCategory(categoryState, item)
    // Only salary expenses are tied to a coach
    if (item.kind != "salary") {
        writeCoachId(coachIdState, null)
    }
}

private fun onExpenseSubmit(
    picked: ExpenseCategory?,
    viewModel: OwnerFinanceViewModel,
    value: Double?,
    onBack: () -> Unit,
    spentOnState: MutableState<String>,
    coachIdState: MutableState<String?>,
    commentState: MutableState<String>
) {
    if (picked == null) {
        return
    }
    val chosen = picked
    viewModel.addExpense(
        chosen.id,
        value ?: 0.0,
        readSpentOn(spentOnState),
        readCoachId(coachIdState),
        readComment(commentState)
    )
    onBack()
}

@Composable
fun CategoryShareRow(item: FinanceCategoryTotal, total: Double) {
    // The share is this category's amount divided by the total passed in, and is 0 when the total
    // is zero or less. For example, 2500 of 10000 gives 0.25.
    val amount = item.amount.toDoubleOrNull() ?: 0.0
    val share = if (total > 0.0) (amount / total).toFloat() else 0.0f
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                fontSize = 15.5.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold,
                color = ink
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = money(item.amount),
                fontSize = 14.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
                color = ink
            )
        }
        Text(
            text = expenseKindText(item.kind) + " · " + ((share * 100f).toInt()) + " % расходов",
            fontSize = 13.sp,
            lineHeight = 18.sp,
            color = neutral700
        )
        Spacer(modifier = Modifier.height(7.dp))
        // The progress bar gets the same fractional share used for the percentage text.
        ProgressBar(share)
    }
}

// Draws one expense entry: its category, amount, and a line of date, coach, group and comment details.
@Composable
private fun ExpenseRow(item: ExpenseItem) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .poolBlock(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            Text(
                text = item.category.ifBlank { "Без статьи" },
                fontSize = 15.5.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold,
                color = ink,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                money(item.amount),
                fontSize = 14.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
                color = ink
            )
        }
        // Missing or blank parts are skipped and the rest are joined with " · ". The spent date is
        // only null-checked before formatting.
        val meta = listOfNotNull(
            item.spentOn?.let { formatDate(it) },
            item.coachName?.takeIf { it.isNotBlank() },
            item.groupName?.takeIf { it.isNotBlank() },
            item.comment?.takeIf { it.isNotBlank() }
        ).joinToString(" · ")
        // When every part is missing, no detail line is drawn at all.
        if (meta.isNotBlank()) {
            Text(meta, fontSize = 13.sp, lineHeight = 18.sp, color = neutral700)
        }
    }
}

/** Период отчёта «Финансы». */
enum class FinancePeriod(val title: String) { Month("Месяц"), Quarter("Квартал"), Year("Год"), Custom("Даты") }

/** Состояние экрана «Финансы»: пустые [from]/[to] — текущий месяц. */
data class OwnerFinanceState(
    val loading: Boolean = true,
    val data: OwnerFinance? = null,
    val period: FinancePeriod = FinancePeriod.Month,
    val from: String = "",
    val to: String = "",
    val message: String? = null,
    val error: String? = null,
)

/** «Финансы» владельца: отчёт за период, тренеры, LTV, отток и расходы; «Внести расход» открывает форму. */
@Composable
fun OwnerFinanceScreen(viewModel: OwnerFinanceViewModel, onBack: () -> Unit) {
    /**
     * collectAsState reads the view model state for both the form switch and the list. The form
     * collects the same flow on its own.
     */
    val state = viewModel.state.collectAsState()
    /**
     * This flag is held with remember, so it survives recomposition but not recreation of the
     * composition, for example after a configuration change.
     */
    val addingExpense = remember { mutableStateOf(false) }
    /**
     * While the flag is set, the form replaces the entire screen and nothing below runs.
     */
    if (addingExpense.value) {
        OwnerNewExpenseScreen(viewModel) { addingExpense.value = false }
        return
    }
    val data = state.value.data
    val report = data?.report
    /**
     * The list needs both the finance data and its report. If either is missing, an error with
     * retry is shown when the state has an error, and a loading indicator otherwise.
     */
    if (data == null || report == null) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Финансы", onBack = onBack)
            state.value.error?.let { ErrorState("Финансы не загрузились", it, onRetry = viewModel::refresh) } ?: Loading()
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The content builder gets the State object itself, not a snapshot, so items read the
        // latest value when they compose.
        ownerFinanceScreenContent(report, data, onBack, viewModel, state, addingExpense)
    }
}

/** Шапка: период, сообщение и итоги отчёта. */
@Composable
private fun ownerFinanceHeader(report: FinanceReport, onBack: () -> Unit, viewModel: OwnerFinanceViewModel, state: OwnerFinanceState) {
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        ScreenHeader(title = "Финансы", subtitle = periodText(report.from, report.to), onBack = onBack)
        // The segment lists every FinancePeriod, in declaration order. Selecting one is handed
        // straight to the view model.
        PoolSegment(items = FinancePeriod.entries.toList(), selected = state.period, label = { it.title },
            onSelected = viewModel::choosePeriod, modifier = Modifier.fillMaxWidth())
        // The date fields appear only for the custom period. Their values come from state.from and
        // state.to, and changes go to setFrom and setTo.
        if (state.period == FinancePeriod.Custom) {
            Spacer(Modifier.height(12.dp))
            DateField(label = "С", value = state.from, onChange = viewModel::setFrom)
            Spacer(Modifier.height(10.dp))
            DateField(label = "По", value = state.to, onChange = viewModel::setTo)
        }
        (state.error ?: state.message)?.takeIf { it.isNotBlank() }?.let {
            // The error takes precedence over the message, and its colour is magenta whenever an
            // error is present. Blank texts are not shown.
            Text(it, Modifier.padding(top = 10.dp), color = if (state.error != null) magenta700 else cyan700,
                fontSize = 14.sp, lineHeight = 19.sp)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Income and expense are truncated to whole values before formatting. The caption
            // under income counts the payments in the period.
            Stat("Доход", money(report.income.toLong()), plural(report.paymentsCount, "платёж", "платежа", "платежей"), Modifier.weight(1f))
            Stat("Расход", money(report.expense.toLong()), "за выбранный период", Modifier.weight(1f))
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Stat("Прибыль", money(report.profit.toLong()),
                if (report.profit >= 0.0) "бассейн в плюсе" else "расходы выше дохода", Modifier.weight(1f))
            // A null margin is shown as a dash instead of a percentage.
            Stat("Рентабельность", report.marginPercent?.let { "$it %" } ?: "—", "доля прибыли в выручке", Modifier.weight(1f))
        }
    }
}

/** Крупная цифра с подписью сверху и пояснением снизу. */
@Composable
internal fun Stat(label: String, value: String, caption: String?, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, color = neutral700, fontSize = 12.sp, lineHeight = 16.sp)
        Text(value, color = ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
        // The caption line is drawn only when a caption is given, so Stat blocks can differ in
        // height.
        caption?.let { Text(it, color = neutral700, fontSize = 13.sp, lineHeight = 18.sp) }
    }
}

/**
 * This wrapper and the four below it forward their LazyItemScope receiver to fixed items held by
 * ComposableSingletonsOwnerFinanceScreenKt, which gives the builder short names for each section
 * header, placeholder and footer.
 */
@Composable
private fun LazyItemScope.spentSectionHeader() = ComposableSingletonsOwnerFinanceScreenKt.expensesHeaderItem(this)

@Composable
private fun LazyItemScope.coachSectionHeader() = ComposableSingletonsOwnerFinanceScreenKt.trainersHeaderItem(this)

@Composable
private fun LazyItemScope.churnSectionHeader() = ComposableSingletonsOwnerFinanceScreenKt.churnHeaderItem(this)

@Composable
private fun LazyItemScope.expensesEmptyState() = ComposableSingletonsOwnerFinanceScreenKt.noExpensesItem(this)

@Composable
private fun LazyItemScope.footerSection() = ComposableSingletonsOwnerFinanceScreenKt.bottomSpacerItem(this)

/**
 * Keeps the builder's call shape uniform: it passes the data and the shared flag to ExpenseSection
 * under the item's scope.
 */
@Composable
private fun LazyItemScope.ownerFinanceExpensesItem(data: OwnerFinance, addingExpense: MutableState<Boolean>) =
    ExpenseSection(data, addingExpense)

/** Доля статьи — от расхода за период. */
@Composable
private fun categoryItemContent(cats: List<FinanceCategoryTotal>, report: FinanceReport, item: FinanceCategoryTotal) =
    CategoryShareRow(item, report.expense)

/**
 * These row wrappers render only the single row value they receive, through the matching row
 * composable.
 */
@Composable
private fun coachItemContent(coaches: List<CoachMoney>, coach: CoachMoney) = CoachMoneyRow(coach)

@Composable
private fun ltvItemContent(rows: List<LtvRow>, row: LtvRow) = LtvRowView(row)

@Composable
private fun churnItemContent(rows: List<ChurnMonth>, month: ChurnMonth) = ChurnRow(month)

@Composable
private fun expenseItemContent(items: List<ExpenseItem>, item: ExpenseItem) = ExpenseRow(item)
