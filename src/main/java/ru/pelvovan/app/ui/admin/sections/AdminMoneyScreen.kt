/*
 * Renders the admin payments board in Compose. It reads MoneyState from a MoneyViewModel and shows
 * a grid of kids by month, month totals, payments recognized from statements, unmatched statement
 * payments, statement upload, price editing and the confirm dialogs. AdminMoneyScreen owns one
 * MutableState holder per locally opened dialog. It hands them through AdminMoneyBody to
 * MoneyBody, whose grid cells and rows write them. The screen then composes the matching dialog,
 * which calls a view-model action and resets its holder to null or false. The overlap and
 * assign-confirm dialogs are driven instead by fields of MoneyState. Most data-changing buttons
 * are disabled while state.busy or state.statementLoading is set.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.foldYo
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.AssignAsk
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyStatementRow
import ru.pelvovan.app.ui.admin.kidFullName
import ru.pelvovan.app.ui.admin.kidNoAsked
import ru.pelvovan.app.ui.admin.kidNoQuery
import ru.pelvovan.app.ui.admin.kidNoText
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyUnmatched
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.AssignConfirmDialog
import ru.pelvovan.app.ui.admin.KidNameText
import ru.pelvovan.app.ui.admin.OverlapConfirmDialog
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.MoneyCovered
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.magenta100
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.poolCornerTiny
import ru.pelvovan.app.data.remote.MoneyCell
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_check_circle
import ru.pelvovan.app.core.design.poolBlock
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import androidx.compose.foundation.border
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import ru.pelvovan.app.core.design.isDate
import ru.pelvovan.app.core.design.today
import androidx.compose.ui.text.TextStyle
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.formatMoney
import ru.pelvovan.app.core.design.lime700
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral900
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.MoneyRecognized
import ru.pelvovan.app.data.remote.MoneyRecognizedItem
import kotlin.math.abs
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.data.remote.PlanItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.produceState
import ru.pelvovan.app.core.design.PoolTheme
import ru.pelvovan.app.data.remote.MoneyOverpayCase
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.data.remote.MoneyDebtMonth
import ru.pelvovan.app.data.remote.MoneyExpected
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.Color
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag

private const val RemindChunk = 200

/**
 * Short month names in calendar order; shortMonth indexes them with the month number minus one.
 */
private val MONTHS_SHORT = listOf("янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")

/** Cell sizes of the payments grid. */
private val GridRowHeight = 52.dp
/**
 * Shared by the name column's header box and the months header row, so the pinned names and the
 * scrolling cells start at the same height.
 */
private val GridHeadHeight = 28.dp
/**
 * Used for both the month header boxes and the pay cells, so each header sits exactly over its
 * column of cells.
 */
private val GridCellWidth = 46.dp
/**
 * Fixed width of the pinned name column; the screen's start padding is taken out of this width,
 * not added to it.
 */
private val GridNameWidth = 158.dp
// ─── Money section ──────────────────────────────────────────────────

/** «янв 26» из даты ISO; если месяц не разобран — исходная строка. */
private fun shortMonth(iso: String): String {
    // Assumes the string starts with "yyyy-MM"; characters 5–7 are the month. If they are not a
    // number, the input is returned unchanged.
    val m = iso.substring(5, 7).toIntOrNull() ?: return iso
    // A month outside 1–12 gets an empty name, so the result is just a space and the year.
    val name = MONTHS_SHORT.getOrElse(m - 1) { "" }
    // Appends the two-digit year from characters 2–4. For example, "2026-01-15" gives month 1,
    // name "янв" and year "26", producing "янв 26".
    return "$name ${iso.substring(2, 4)}"
}

/** Название способа оплаты для показа. */
private fun payMethodName(m: String?): String = when (m) {
    "cash" -> "наличные"
    "card" -> "карта"
    "transfer" -> "перевод"
    "qr" -> "чек по QR"
    "online" -> "онлайн"
    "" -> "способ не указан"
    else -> m ?: "способ не указан"
}

/** Строка «оплачено»: общая сумма и/или дата оплаты (любое из двух). */
internal fun paymentWords(amount: String?, paidOn: String?): String? =
    listOfNotNull(amount?.takeIf(String::isNotBlank), paidOn?.let { "пришли ${formatDate(it)}" })
        .joinToString(" · ").takeIf(String::isNotBlank)

/**
 * Composed from the name and patronymic by kidFullName; used as the display name in the dialogs.
 */
internal val MoneyRow.fullName: String
    get() = kidFullName(athleteName, athleteMiddleName)

/**
 * Full name, then the kid number text, joined by " · ". When kidNoText returns null, only the name
 * remains.
 */
internal val MoneyRow.label: String
    get() = listOfNotNull(fullName, kidNoText(accountNo)).joinToString(" · ")

// Search normalisation: query and haystacks go through foldYo. An explicitly
// asked kid number matches only the account number; otherwise a bare 5-digit
// query also matches the account number as a fallback to the name search.
internal fun MoneyRow.found(query: String): Boolean {
    // The query is trimmed and passed through foldYo, so "ё" and "е" compare the same way the
    // haystacks below do.
    val q = query.trim().foldYo()
    // A blank query keeps every row, so an empty search field shows the full list.
    if (q.isEmpty()) return true
    // An explicitly asked number means a strict number search. Only an exact account-number match
    // counts, names are ignored, and a row with no account number never matches.
    val named = kidNoAsked(query)
    if (named != null) return accountNo?.toString() == named
    // A bare number is used only when it is exactly five digits. For example, "12345" may also
    // match an account number, while "1234" is searched only as text.
    val digits = kidNoQuery(query).takeIf { it.length == 5 && it.all(Char::isDigit) }
    // Two haystacks are tried: name plus group, and name plus patronymic plus group. A query like
    // "Иванов Дельфины" matches the first, and one spanning name and patronymic matches the
    // second.
    return listOfNotNull(athleteName, groupName).joinToString(" ").foldYo().contains(q) ||
        listOfNotNull(athleteName, athleteMiddleName, groupName).joinToString(" ").foldYo().contains(q) ||
        (digits != null && accountNo?.toString() == digits)
}

/** Имена и номера детей строки выписки; null, если имени нет. */
private fun MoneyStatementRow.kidsLabel(): String? = when {
    // With split parts, each part becomes "name · number" and the parts are joined with " и ". The
    // row's own athlete fields are not used in this case.
    split.isNotEmpty() -> split.joinToString(" и ") { p ->
        listOfNotNull(kidFullName(p.athleteName, p.athleteMiddleName), kidNoText(p.accountNo))
            .joinToString(" · ")
    }
    else -> athleteName?.let {
        // Without a split, a label exists only when athleteName is non-null. Otherwise the result
        // is null, and StatementBlock falls back to "плательщик не найден".
        listOfNotNull(kidFullName(it, athleteMiddleName), kidNoText(accountNo))
            .joinToString(" · ")
    }
}

internal val NoAsk = AssignAsk("", "", "")

/** The admin money board: payments by month, statement upload and the payment dialogs. */
@Composable
fun AdminMoneyScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // The view model is built by poolViewModel from the api of the factory argument.
    val vm: MoneyViewModel = poolViewModel { MoneyViewModel(it.api) }
    // Collected with the lifecycle-aware collector, so state updates stop flowing while the screen
    // is below the started state.
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so opened() runs once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.opened() }
    PoolBackHandler(onBack = onBack)
    // What is being paid / unpaid right now; null = the dialog is closed.
    val payingState = remember { mutableStateOf<Pair<MoneyRow, String>?>(null) }
    var paying by payingState
    val unpayingState = remember { mutableStateOf<Pair<MoneyRow, String>?>(null) }
    var unpaying by unpayingState
    // Statement guesses: (row, month, guess).
    val guessingState = remember { mutableStateOf<Triple<MoneyRow, String, MoneyGuess>?>(null) }
    var guessing by guessingState
    // The unmatched payment being put with a person.
    val assigningState = remember { mutableStateOf<MoneyUnmatched?>(null) }
    var assigning by assigningState
    // The unmatched row being dropped from the list (yes/no dialog).
    val dismissingState = remember { mutableStateOf<MoneyUnmatched?>(null) }
    var dismissing by dismissingState
    // The clear-a-month dialog is open.
    val clearingState = remember { mutableStateOf(false) }
    var clearing by clearingState
    // The remind-about-payment dialog (yes/no) is open.
    val remindingState = remember { mutableStateOf(false) }
    var reminding by remindingState
    // The picker reports null when nothing was chosen; only a real file is handed to
    // sendStatement.
    val pickStatement = rememberFilePicker { picked ->
        if (picked != null) vm.sendStatement(picked)
    }

    // A Box lets the toast host draw over whichever of the three branches below is shown.
    Box(Modifier.fillMaxSize()) {
        when {
            // The full-screen loader is used only on the first load: loading, no rows yet and no
            // error. Later refreshes keep the board and use the refresh box's indicator.
            state.loading && state.rows.isEmpty() && state.error == null -> {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Оплаты", onBack = onBack)
                    Loading()
                }
            }
            // The error screen replaces the board only when nothing is loaded. With rows present,
            // an error falls through to the board.
            state.rows.isEmpty() && state.error != null -> {
                // Nothing loaded and an error: show it instead of an empty board.
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Оплаты", onBack = onBack)
                    ErrorState(
                        title = "Не удалось загрузить оплаты",
                        text = state.error,
                        onRetry = vm::refresh,
                    )
                }
            }
            else -> PoolRefreshBox(
                refreshing = state.loading,
                onRefresh = vm::refresh
            ) {
                // The body receives the holders themselves, not their values, so taps deep in the
                // grid can open the dialogs composed below.
                AdminMoneyBody(
                    vm = vm,
                    onBack = onBack,
                    pickStatement = pickStatement,
                    state = state,
                    paying = payingState,
                    unpaying = unpayingState,
                    guessing = guessingState,
                    assigning = assigningState,
                    dismissing = dismissingState,
                    clearing = clearingState,
                    reminding = remindingState,
                )
            }
        }

        // The host shows state.message and then calls clearMessage, so the same text is not shown
        // again on the next recomposition.
        PoolToastHost(message = state.message, onShown = vm::clearMessage)
    }

    // Composed whenever a (row, month) pair is set. Clearing the pair removes the dialog and drops
    // its remembered inputs.
    paying?.let { (row, month) ->
        PayMethodDialog(
            row = row,
            month = month,
            // Null: no overpay case for this row and month.
            loadOverpay = remember(vm, row, month) {
                // Remembered per view model, row and month, so the loader keeps one instance
                // across recompositions while the dialog is open.
                suspend { vm.overpayCaseOrNull(row.athleteId, month) }
            },
            onConfirm = remember(vm, row, month) {
                { method, plan ->
                    vm.mark(row, month, method, plan)
                    // The dialog closes right after mark is called and does not wait for its
                    // result; errors come back through the view-model state.
                    paying = null
                }
            },
            onDismiss = remember { { paying = null } },
        )
    }

    // An overlap conflict reported by the server; resolved right here.
    val overlapConflict = state.overlap
    // Unlike the local holders, this dialog lives as long as state.overlap is set. Cancel and
    // confirm go to the view model, which is expected to clear it.
    if (overlapConflict != null) {
        // The busy flag is passed through so the dialog can reflect a request in flight.
        val askBusy = state.busy
        OverlapConfirmDialog(
            ask = overlapConflict.ask,
            busy = askBusy,
            onCancel = remember(vm) { vm::cancelOverlap },
            onConfirm = remember(vm) { vm::confirmOverlap },
            confirmText = "Отметить",
        )
    }

    // The statement match the operator is being asked to confirm.
    val pendingAssign = state.assignAsk
    // Shown while the view model holds an assign question for the operator.
    if (pendingAssign != null) {
        AssignConfirmDialog(
            ask = pendingAssign.ask,
            kid = pendingAssign.row.athleteName,
            kidMiddleName = pendingAssign.row.athleteMiddleName,
            amount = pendingAssign.amount,
            line = pendingAssign.line,
            canRepick = pendingAssign.payment != null,
            onYes = remember(vm) { vm::confirmAssign },
            onNo = remember(pendingAssign, vm) {
                {
                    // With a payment, the operator may pick another kid (canRepick). "No" then
                    // reroutes by reason.
                    if (pendingAssign.ask.reason == "payer_not_family" &&
                        pendingAssign.payment != null) {
                        // Not this family: drop the ask and send the payment
                        // back to the picker so it can land on the right one.
                        vm.cancelAssign()
                        // The ask is cancelled first, then the same payment is put into the
                        // assigning holder. That reopens ChildPickerDialog below, so the operator
                        // can choose another kid.
                        assigning = pendingAssign.payment
                    } else if (pendingAssign.ask.reason == "payer_not_family") {
                        // No payment to re-pick: reject the asked match.
                        vm.rejectAsked()
                    } else {
                        // Any other reason: just drop the ask.
                        vm.cancelAssign()
                    }
                }
            },
            onCancel = remember(vm) { vm::cancelAssign },
        )
    }

    // Confirm before deleting a payment mark.
    unpaying?.let { (row, month) ->
        val current = row.paid[month]
        // The title names the month. The body shows the kid and, if the row still has a mark for
        // that month, its amount, method and acceptance date.
        PoolDialog(
            title = "Убрать оплату за ${monthTitle(month)}?",
            onDismiss = remember { { unpaying = null } },
            buttons = { UnpayDialogButtons(vm = vm, row = row, month = month, unpaying = unpayingState) },
        ) {
            KidNameText(
                row.fullName,
                row.accountNo,
                style = MaterialTheme.typography.titleMedium,
            )
            // The mark can be absent when the row was refreshed after the dialog opened; the
            // details line is then skipped.
            if (current != null) {
                Text(
                    text = listOfNotNull(
                        money(current.amount.toLong()),
                        payMethodName(current.method),
                        current.paidAt?.let { d -> "принято ${formatDate(d)}" },
                    ).joinToString(" · "),
                    modifier = Modifier.padding(top = 4.dp),
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                    color = Neutral700
                )
            }
            // Fixed warning text: removing the mark also cancels that month's subscription, and
            // nothing is sent to the client.
            Text(
                text = "Абонемент за этот месяц тоже отменится. Клиенту ничего не уходит.",
                modifier = Modifier.padding(top = 10.dp),
                fontSize = 14.sp,
                lineHeight = 19.sp,
                color = Neutral700
            )
        }
    }

    // A guessed statement match: accept it or reject it.
    guessing?.let { (row, month, guess) ->
        GuessDialog(
            row = row,
            month = month,
            guess = guess,
            onYes = remember(vm, row, month, guess) {
                { vm.acceptGuess(row, month, guess); guessing = null }
            },
            onNo = remember(vm, guess) { { vm.rejectGuess(guess); guessing = null } },
            onClose = remember { { guessing = null } },
        )
    }

    // An unmatched payment: pick whose it is.
    assigning?.let { payment ->
        val amount = money(payment.amount.toLong())
        // The arrival date is added only when the payment has one.
        val arrived = payment.paidOn?.let { "пришли ${formatDate(it)}" }
        // Amount and date are joined with " · ", then a period and a fixed explanation of which
        // month the money lands in.
        val subtitle = "${listOfNotNull(amount, arrived).joinToString(" · ")}. " +
            "Деньги встанут тем месяцем, когда пришли; у отчисленного с долгом — в его неоплаченную квитанцию."
        // The picker lists all loaded rows, not only those the search on the board shows. The
        // guessed athlete, if any, is preselected.
        ChildPickerDialog(
            title = "Чей это платёж?",
            subtitle = subtitle,
            confirmText = "Записать оплату",
            rows = state.rows,
            onConfirm = remember(vm, payment) {
                { row -> vm.assign(payment, row); assigning = null }
            },
            onDismiss = remember { { assigning = null } },
            suggestedAthleteId = payment.guess?.athleteId,
        )
    }

    // Dropping a row from the unmatched list cannot be undone.
    dismissing?.let { payment ->
        PoolDialog(
            title = "Убрать платёж из списка?",
            onDismiss = remember { { dismissing = null } },
            buttons = { DismissDialogButtons(vm = vm, payment = payment, dismissing = dismissingState) },
        ) {
            // The text lists amount, date (if any) and quoted details (only when non-blank),
            // followed by a fixed warning. The row will not come back even if the same statement
            // is uploaded again, and no money is written off.
            Text(
                text = listOfNotNull(
                    money(payment.amount.toLong()),
                    payment.paidOn?.let { "от ${formatDate(it)}" },
                    payment.details.takeIf { it.isNotBlank() }?.let { "«$it»" },
                ).joinToString(" · ") + ". Строка уйдёт из списка и обратно не вернётся, даже если снова загрузить ту же выписку. Деньги при этом никуда не списываются. Так поступают с эквайрингом и переводами между своими счетами: к тренировкам они отношения не имеют.",
                fontSize = 14.sp,
                lineHeight = 19.sp,
                color = Neutral700
            )
        }
    }

    // paidIn counts rows with a mark in the chosen month. Its lambda is rebuilt when the state
    // changes, so the count follows fresh data.
    if (clearing) {
        ClearMonthDialog(
            months = state.months,
            preset = state.thisMonth,
            paidIn = remember(state) { { month -> state.rows.count { it.paid[month] != null } } },
            onClear = remember(vm) { { month -> vm.unmarkMonth(month); clearing = false } },
            onClose = remember { { clearing = false } },
        )
    }

    // due is captured from state.unpaid at composition time. The button row sends exactly this
    // list, and the text counts the families from it.
    if (reminding) {
        val due = state.unpaid
        PoolDialog(
            title = "Напомнить об оплате?",
            onDismiss = remember { { reminding = false } },
            buttons = { RemindDialogButtons(vm = vm, due = due, reminding = remindingState) },
        ) {
            Text(
                text = buildString {
                    append("Уйдёт сообщение в приложение и личный кабинет ")
                    // plural picks the noun form matching due.size, so the sentence agrees with
                    // the number of families.
                    append(plural(due.size, "семье", "семьям", "семьям"))
                    append(", у которых ")
                    append(monthTitle(state.thisMonth))
                    append(" не оплачен.\n\n")
                    append("Напоминание уходит само в 10:00 — 1-го, 5-го и дальше через день. Кнопка нужна, чтобы написать прямо сейчас.")
                },
                fontSize = 14.sp,
                lineHeight = 19.sp,
                color = Neutral700
            )
        }
    }
}

/**
 * Money grid: athlete names pinned on the left, months in a horizontally scrolling table
 * of payment cells, with the current month highlighted in the header.
 */
@Composable
private fun MoneyGrid(
    months: List<String>,
    rows: List<MoneyRow>,
    now: String,
    enabled: Boolean,
    onPay: (MoneyRow, String) -> Unit,
    onUnpay: (MoneyRow, String) -> Unit,
    onGuess: (MoneyRow, String, MoneyGuess) -> Unit,
    onCovered: (MoneyRow, String, MoneyCovered) -> Unit = { _, _, _ -> },
) {
    // One scroll state serves the whole months column, so the header row and every cell row scroll
    // sideways together. The name column stays outside the scroll.
    val scroll = rememberScrollState()
    // The two columns line up only because both use GridHeadHeight for the header and
    // GridRowHeight for every row, and both iterate rows in the same order.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(
            Modifier
                .width(GridNameWidth)
                .padding(start = poolScreenPadding),
        ) {
            Box(
                Modifier.height(GridHeadHeight),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    "Спортсмен", color = cyan700,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Rows are drawn in the given order. The cell column below repeats the same iteration,
            // so index i in both columns is the same kid.
            rows.forEach { r ->
                // The patronymic gets its own line; both name lines use smaller sizes when it is present.
                val patronymic = r.athleteMiddleName?.trim()?.takeIf { it.isNotEmpty() }
                // A fixed-height cell that centers two or three lines. Smaller font sizes when a
                // patronymic is present keep three lines inside GridRowHeight.
                Column(
                    Modifier
                        .height(GridRowHeight)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                ) {
                    // A single line with an ellipsis, so a long name cannot grow the row past the
                    // fixed height and break alignment with the cells.
                    Text(
                        r.athleteName,
                        color = ink,
                        fontSize = if (patronymic != null) 13.5.sp else 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = if (patronymic != null) 16.sp else 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The patronymic line appears only when the trimmed patronymic is non-empty.
                    if (patronymic != null) {
                        Text(
                            patronymic,
                            color = ink, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 15.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // Kid number text (when kidNoText returns one) and group name, with "без
                    // группы" standing in for a missing group.
                    Text(
                        listOfNotNull(kidNoText(r.accountNo), r.groupName ?: "без группы").joinToString(" · "),
                        // Compacted when the patronymic takes a second line.
                        color = neutral700, fontSize = if (patronymic != null) 11.5.sp else 12.sp,
                        lineHeight = if (patronymic != null) 14.sp else 15.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
            }
        }
        Column(
            Modifier
                .horizontalScroll(scroll)
                .padding(end = poolScreenPadding),
        ) {
            Row(
                Modifier.height(GridHeadHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The current month is found by plain string equality with now, so month keys and
                // now must be in the same format.
                months.forEach { m ->
                    val isNow = m == now
                    Box(
                        Modifier.width(GridCellWidth),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            shortMonth(m),
                            color = if (isNow) cyan700 else neutral700,
                            fontWeight = if (isNow) FontWeight.SemiBold else FontWeight.Normal,
                            fontSize = 11.sp, lineHeight = 14.sp,
                        )
                    }
                }
            }
            rows.forEach { r ->
                Row(
                    Modifier.height(GridRowHeight),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    months.forEach { m ->
                        val cell = r.paid[m]
                        // A pending low-confidence guess from a statement; it affects the cell
                        // only when there is no explicit mark.
                        val g = r.pending[m]
                        // Cover from an overpayment or credit, used for the cell color and for the
                        // tap action.
                        val cov = r.covered[m]
                        // With a host shortfall the due sum is the own payment plus the shortfall;
                        // otherwise it is the bill plus outside debt minus what was settled elsewhere.
                        val shortfall = r.hostShort[m]
                        // The due sum is computed for PayCell. With a host shortfall of 300 and an
                        // own payment of 1200, it is 1500. Otherwise a bill of 2000 plus outside
                        // debt of 500, minus 700 settled elsewhere, gives 1800. With no bill, the
                        // result is null and the cell shows no shortfall.
                        val billed = if (shortfall != null) {
                            (cell?.amount ?: 0.0) + shortfall
                        } else {
                            r.billed[m]?.let { it + (r.debt[m]?.outside ?: 0.0) - (r.settledVia[m]?.amount ?: 0.0) }
                        }
                        // Tap priority: an existing mark opens the unpay dialog, then a pending
                        // guess opens the guess dialog, then a full cover opens the message about
                        // that cover. Everything else, including a partly covered month, opens the
                        // pay dialog.
                        val tap: () -> Unit = {
                            when {
                                cell != null -> onUnpay(r, m)
                                g != null -> onGuess(r, m, g)
                                // a fully covered cell opens the covering record instead of a new payment
                                cov?.full == true -> onCovered(r, m, cov)
                                else -> onPay(r, m)
                            }
                        }
                        // The tap is still built here; PayCell decides whether it is enabled.
                        PayCell(cell, billed, g, cov, enabled, tap)
                    }
                }
            }
        }
    }
}

/**
 * Клетка внутри карточки. `cell` — явный платёж (зелёный/красный по недоплате);
 * `guess` — авто-вывод с низкой уверенностью (бледный акцентный «?»);
 * `covered` — месяц покрыт переплатой: зелёная клетка при полном покрытии,
 * красная — при частичном.
 * Нажатие открывает действие.
 */
@Composable
private fun PayCell(
    cell: MoneyCell?,
    billed: Double?,
    guess: MoneyGuess?,
    covered: MoneyCovered? = null,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The shortfall counts only for a marked month with a positive due sum. For example, 1800 due
    // and 1500 paid gives 300; an unmarked month or a missing sum gives 0.
    val shortfall = if (cell != null && billed != null && billed > 0) billed - cell.amount else 0.0
    // Anything up to half a ruble is tolerated, so a gap of 0.3 from rounding stays green.
    val underpaid = shortfall > 0.5
    // Месяц без явного платежа, но покрытый переплатой: зелёная заливка при полном
    // покрытии, красная — если покрыта только часть месяца.
    val byPrepaid = (cell == null) && (covered != null)
    // Order matters: an explicit mark decides the color before cover, and cover decides it before
    // a guess. A marked underpaid month is magenta, a marked paid month is cyan, a full cover is
    // cyan, a partial cover is magenta, a lone guess is magenta and an empty cell is neutral.
    val bg = when {
        cell != null && underpaid -> magenta100
        cell != null -> cyan100
        // byPrepaid is true only when covered is non-null, so the assertion always has a value
        // here.
        byPrepaid -> if (covered!!.full) cyan100 else magenta100
        guess != null -> magenta100
        else -> neutral200
    }
    // The whole cell, including the space around the 30dp square, is the tap target. Clicks are
    // off while enabled is false.
    Box(
        modifier = Modifier
            .width(GridCellWidth)
            .height(GridRowHeight)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(poolCornerTiny))
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            // An empty cell draws only its neutral square. A mark and a full or partial cover
            // share one icon, told apart by tint and description.
            when {
                cell != null -> Icon(
                    painter = painterResource(Res.drawable.ic_check_circle),
                    contentDescription = "оплачено",
                    modifier = Modifier.size(17.dp),
                    tint = if (underpaid) magenta700 else cyan700,
                )
                // Reached only for months with no mark. The tint and description differ between
                // full and partial cover.
                byPrepaid -> Icon(
                    painter = painterResource(Res.drawable.ic_check_circle),
                    contentDescription = if (covered!!.full) "оплачено переплатой" else "частично оплачено переплатой",
                    modifier = Modifier.size(17.dp),
                    tint = if (covered.full) cyan700 else magenta700,
                )
                // A question mark is drawn only when there is neither a mark nor a cover, matching
                // the color order above.
                guess != null -> Text(
                    "?",
                    color = magenta700,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

// Totals block of the money screen: the sum paid for a month and the amount still
// waiting, with a note below.
@Composable
private fun MoneyTotals(rows: List<MoneyRow>, month: String) {
    // Sums only the explicit marks for the month; covers and guesses are not counted as received.
    val got = rows.sumOf { it.paid[month]?.amount ?: 0.0 }
    // Пока оплаты нет, ожидается текущая цена; после оплаты — сумма выставленного
    // счёта (billed), а без счёта — снова текущая цена.
    val waiting = rows.sumOf { row ->
        val paid = row.paid[month]?.amount ?: 0.0
        // The bill for the month falls back to the row's current price when no bill exists.
        val billed = row.billed[month] ?: row.price
        // Before any payment, the current price is expected even if a bill exists. After a
        // payment, the bill is expected. For example, with price 2000 and bill 1800: paid 1500
        // leaves 300, and unpaid leaves 2000.
        val expected = if (paid > 0) billed else row.price
        // Clamped at zero, so one family's overpayment never reduces what others still owe.
        if (expected > paid) expected - paid else 0.0
    }
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            Column {
                Text("Получено", fontSize = 12.sp, lineHeight = 15.sp, color = neutral700)
                // toLong drops the kopecks of the sum, so 1500.9 is shown as 1500.
                Text(money(got.toLong()), style = MaterialTheme.typography.titleMedium, color = ink)
            }
            Column {
                Text("Ожидается", fontSize = 12.sp, lineHeight = 15.sp, color = neutral700)
                Text(money(waiting.toLong()),
                    style = MaterialTheme.typography.titleMedium,
                    color = if (waiting > 0) magenta700 else ink)
            }
        }
        // The count is of the rows passed in, so a search that narrows the grid narrows this count
        // and both sums too.
        Text("${plural(rows.size, "ребёнок", "ребёнка", "детей")} в списке. " +
            "Ожидаемое считает цену за второго ребёнка и учтённый перерасчёт.",
            fontSize = 13.sp, lineHeight = 17.sp,
            color = neutral700, modifier = Modifier.padding(top = 8.dp))
    }
}

// Shows one unmatched payment: its amount, paid date and source, any details, a suggested match,
// and the assign and dismiss buttons.
@Composable
private fun UnmatchedRow(
    payment: MoneyUnmatched,
    enabled: Boolean,
    onAssign: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The amount is shown in whole rubles; toLong drops the kopecks.
        Text(money(payment.amount.toLong()), style = MaterialTheme.typography.titleMedium)
        // A missing date is replaced by fixed text. The source is appended only when present.
        Text(
            listOfNotNull(payment.paidOn?.let(::formatDate) ?: "дата не указана", payment.source)
                .joinToString(" · "),
            color = neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        // The details line is always drawn, even when empty, so the block keeps the same layout.
        Text(payment.details, color = ink, fontSize = 13.5.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 6.dp))
        // The suggested kid comes from the payment's guess. A null name becomes an empty string
        // before kidFullName, and the group line appears only when known.
        payment.guess?.let { guess ->
            KidNameText(
                "похоже: " + kidFullName(guess.athleteName.orEmpty(), guess.athleteMiddleName),
                guess.accountNo,
                Modifier.padding(top = 4.dp),
                color = ink,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            guess.groupName?.let { group ->
                Text(group, color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        // Both actions share one enabled flag, so nothing can be assigned or dropped while other
        // work is running.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PoolButton("Привязать к ребёнку", onAssign, enabled = enabled, variant = PoolButtonVariant.Secondary, compact = true)
            PoolButton("Не наш платёж", onDismiss, enabled = enabled, variant = PoolButtonVariant.Ghost, compact = true)
        }
    }
}

// Collapsible summary of payments recognized from bank statements; expands into the day view.
@Composable
private fun RecognizedBlock(
    state: MoneyState,
    onToggle: () -> Unit,
    onDay: (String) -> Unit,
) {
    // The whole block is omitted until the recognized summary exists.
    val r = state.recognized ?: return
    // The server's today is preferred when it is a valid date, and the device date is used
    // otherwise. The viewed day then falls back to that today.
    val now = r.today?.takeIf { isDate(it) } ?: today()
    val day = r.date?.takeIf { isDate(it) } ?: now
    // The amount is added to the heading only when something was recognized, so a zero count shows
    // just the number.
    val head = "Опознано из выписки · ${r.totals.count}" +
        if (r.totals.count > 0) " · ${money(r.totals.amount.roundToLong())}" else ""
    val via = r.totals.via
    // Each source count is added only when positive; manual and split entries are shown together
    // as one "вручную" figure. The day word always comes first.
    val sub = listOf(
        recognizedDayWord(day, now),
        via.mail.takeIf { it > 0 }?.let { "из почты банка $it" },
        via.upload.takeIf { it > 0 }?.let { "из загруженной выписки $it" },
        (via.hand + via.split).takeIf { it > 0 }?.let { "вручную $it" },
        via.late.takeIf { it > 0 }?.let { "после заведения ребёнка $it" },
    ).filterNotNull().joinToString(" · ")
    // Clipped and bordered with the same 10dp rounding, so the clickable header's ripple stays
    // inside the frame.
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 14.dp)
            .clip(RoundedCornerShape(10.dp)).border(1.dp, neutral200, RoundedCornerShape(10.dp)),
    ) {
        // The whole header row toggles the day view. The label on the right reflects
        // recognizedOpen.
        Row(
            Modifier.fillMaxWidth().clickable { onToggle() }.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(head, style = MaterialTheme.typography.titleMedium)
                Text(sub, fontSize = 13.sp, lineHeight = 17.sp, color = neutral700)
            }
            Spacer(Modifier.width(10.dp))
            Text(
                if (state.recognizedOpen) "свернуть" else "смотреть",
                fontSize = 13.sp, lineHeight = 17.sp, fontWeight = FontWeight.SemiBold, color = cyan700,
            )
        }
        // The day view is composed only when open, so its date field and rows do not exist while
        // collapsed.
        if (state.recognizedOpen) {
            RecognizedDay(r, day, now, state.recognizedLoading, onDay)
        }
    }
}

/** Один день выписки: выбор даты, переход по дням, распознанные строки либо ссылка на последний день с опознанным. */
@Composable
private fun RecognizedDay(
    r: MoneyRecognized,
    day: String,
    now: String,
    loading: Boolean,
    onDay: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(bottom = 12.dp)) {
        // Picking a date calls onDay. All day controls are disabled while a day is loading, which
        // avoids overlapping requests.
        DateField(day, onDay, "День", enabled = !loading)
        FlowRow(
            Modifier.padding(top = 6.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Going back a day is always allowed.
            PoolButton("← день", { onDay(shiftDays(day, -1)) }, PoolButtonVariant.Ghost,
                enabled = !loading, small = true)
            // Forward is allowed only while day < now. This is a string comparison, which orders
            // same-format ISO dates correctly.
            PoolButton("день →", { onDay(shiftDays(day, 1)) }, PoolButtonVariant.Ghost,
                enabled = !loading && day < now, small = true)
            // A jump to today is offered only when another day is shown.
            if (day != now)
                PoolButton("Сегодня", { onDay(now) }, PoolButtonVariant.Ghost, enabled = !loading, small = true)
        }
        // With nothing recognized for the day, a capitalized "today/yesterday/date" sentence is
        // shown. If the server sent a valid previous date, a button jumps to it.
        if (r.items.isEmpty()) {
            val word = recognizedDayWord(day, now)
            Text(
                "${word.replaceFirstChar { it.uppercase() }} из выписки ничего не опознано",
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 13.5.sp, lineHeight = 18.sp, color = neutral700,
            )
            r.prev?.takeIf { isDate(it) }?.let { prev ->
                Spacer(Modifier.height(8.dp))
                PoolButton("Последний день с опознанным: ${recognizedDayWord(prev, now)}",
                    { onDay(prev) }, PoolButtonVariant.Ghost, enabled = !loading, small = true)
            }
        } else r.items.forEach { RecognizedRow(it) }
    }
}

/**
 * "сегодня" for now, "вчера" for the day before now, and the formatted date for anything else.
 */
private fun recognizedDayWord(day: String, now: String): String = when (day) {
    now -> "сегодня"; shiftDays(now, -1) -> "вчера"; else -> formatDate(day)
}

// Draws one recognized money entry with its kids, months and details.
@Composable
private fun RecognizedRow(item: MoneyRecognizedItem) {
    // With several kids, each kid's share is listed; with one kid, the parent name is shown
    // instead.
    val many = item.kids.size > 1
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
    ) {
        // Время · ребёнок и сумма.
        Row(verticalAlignment = Alignment.Top) {
            // A fixed-width time column keeps the kid names of all rows aligned.
            Text(
                item.time,
                Modifier.width(46.dp),
                fontSize = 13.5.sp,
                color = Neutral700,
                lineHeight = 19.sp,
            )
            // All kids of the entry are on one line, each as "full name · number", separated by
            // commas.
            Text(
                item.kids.joinToString(", ") { k ->
                    listOfNotNull(
                        kidFullName(k.name, k.middleName),
                        kidNoText(k.accountNo),
                    ).joinToString(" · ")
                },
                Modifier.weight(1f),
                fontSize = 15.sp,
                color = Ink,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            // The amount is rounded to whole rubles with roundToLong, unlike the truncating toLong
            // used elsewhere on this screen.
            Text(
                money(item.amount.roundToLong()),
                fontSize = 15.sp,
                color = Ink,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Сколько за кого — при нескольких детях; при одном — родитель.
        for (k in item.kids) {
            // Per kid: the share (only with several kids), where the money was passed on from
            // (always when present) and the parent (only with one kid). Empty parts drop out.
            val who = listOfNotNull(
                if (many) "${k.name} — ${money(k.amount.roundToLong())}" else null,
                k.from?.let { "передано от $it" },
                if (!many) k.parentName?.let { "родитель: $it" } else null,
            ).joinToString(" · ")
            // A kid with no share, source or parent adds no line.
            if (who.isNotBlank()) {
                Text(who, Modifier.padding(top = 3.dp), fontSize = 13.sp,
                    color = Neutral700, lineHeight = 17.sp)
            }
            // Month lines are colored by tone: "over" is magenta, "wait" is cyan, and any other
            // tone is ink.
            for (m in k.months) {
                Text(m.words, Modifier.padding(top = 3.dp), fontSize = 13.5.sp,
                    color = when (m.tone) {
                        "over" -> Magenta700
                        "wait" -> Cyan700
                        else -> Ink
                    }, lineHeight = 18.sp)
            }
        }
        // Разнесённая по оплатам сумма расходится с пришедшей.
        if (abs(item.booked - item.amount) >= 0.01) {
            // Shown when the sum booked to payments differs from the arrived amount by a kopeck or
            // more. For example, 1500 booked of 2000.
            Text(
                "В оплатах сейчас ${money(item.booked.roundToLong())} из ${money(item.amount.roundToLong())}",
                Modifier.padding(top = 3.dp), fontSize = 13.sp,
                color = Cyan700, lineHeight = 17.sp,
            )
        }
        // Назначение платежа как есть.
        Text(
            "«${item.purpose}»", Modifier.padding(top = 4.dp), fontSize = 12.5.sp,
            color = Neutral700, lineHeight = 16.sp,
        )
        // Как опознан и откуда — только настоящие даты; без даты выписки
        // показывается имя файла.
        val how = listOfNotNull(
            item.basisWords?.let { "опознан $it" },
            item.viaWords.ifBlank { null },
        ).joinToString(", ")
        // The transfer date and statement day are used only when they are real dates. Without a
        // valid statement day, the file name is shown in its place.
        val source = listOfNotNull(
            item.paidOn?.takeIf { isDate(it) }?.let { "перевод от ${formatDate(it)}" },
            (item.statementDay?.takeIf { isDate(it) }?.let { "выписка за ${formatDate(it)}" }
                ?: item.file?.let { "файл «$it»" }),
            item.operationNo?.let { "оп. № $it" },
        ).joinToString(" · ")
        // Blank lines are skipped, so an entry with neither method nor source info ends at the
        // quoted purpose.
        listOf(how, source).filter { it.isNotBlank() }.forEach { line ->
            Text(line, Modifier.padding(top = 2.dp), fontSize = 12.5.sp,
                color = Neutral700, lineHeight = 16.sp)
        }
    }
}

/** Редактирование цен абонемента: за первого ребёнка и за второго и следующих. */
@Composable
private fun PricesBlock(
    plan: PlanItem,
    enabled: Boolean,
    onSave: (first: Int, next: Int) -> Unit,
) {
    // Without family prices the single plan price is used for both fields.
    val defaults = remember(plan) { (plan.familyPrices ?: listOfNotNull(plan.price.toDoubleOrNull())).map { it.toInt() } }
    // The first field takes the first family price. Example: [3000, 2500, 2500] gives 3000.
    var first by remember(plan) { mutableStateOf(defaults.firstOrNull()?.toString() ?: "0") }
    // The second field takes the last family price, 2500 in that example. With a single price both
    // fields start equal, and with none both start at "0".
    var next by remember(plan) { mutableStateOf(defaults.lastOrNull()?.toString() ?: "0") }
    // The input filter keeps only digits. An empty field or a number too large for Int still
    // parses to null, and either case disables saving.
    val parsedFirst = first.toIntOrNull()
    val parsedNext = next.toIntOrNull()

    SectionKicker("Стоимость абонемента")
    Text(
        "${plan.name} · до ${plan.weeklyVisits} тренировок в неделю",
        color = neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
    PoolField(
        value = first,
        onValueChange = { first = it.filter(Char::isDigit) },
        label = "За первого ребёнка",
        modifier = Modifier.fillMaxWidth(),
        keyboardType = KeyboardType.Number,
    )
    Spacer(Modifier.height(10.dp))
    PoolField(
        value = next,
        onValueChange = { next = it.filter(Char::isDigit) },
        label = "За второго и следующих",
        modifier = Modifier.fillMaxWidth(),
        keyboardType = KeyboardType.Number,
        supportingText = "Скидка считается по детям семьи, у которых абонемент действует сейчас.",
    )
    Spacer(Modifier.height(12.dp))
    // The click re-checks the parsed values, so onSave always receives two non-null numbers.
    PoolButton(
        text = "Сохранить цены",
        onClick = { if (parsedFirst != null && parsedNext != null) onSave(parsedFirst, parsedNext) },
        variant = PoolButtonVariant.Secondary,
        enabled = enabled && parsedFirst != null && parsedNext != null,
    )
}

/**
 * Диалог оплаты за месяц. Сумма по умолчанию — недоплата за месяц за вычетом части,
 * уже покрытой кредитом, переносом или прогнозом.
 */
@Composable
private fun PayMethodDialog(
    row: MoneyRow,
    month: String,
    loadOverpay: suspend () -> MoneyOverpayCase?,
    onConfirm: (method: String, plan: PayPlan) -> Unit,
    onDismiss: () -> Unit,
) {
    val athleteId = row.athleteId
    // Starts as null and reruns the loader whenever the athlete or month changes. null therefore
    // means "still loading" as well as "no case".
    val caseState = produceState<MoneyOverpayCase?>(null, athleteId, month) {
        value = loadOverpay()
    }
    // Read through a delegate, so the fee below is recomputed once the case arrives.
    val case by caseState

    val cover = row.covered[month]
    // Only a partial cover from credit or rolled debt, or a projected one, reduces the default. A
    // full cover, or a cover from any other source, reduces nothing.
    val coverPart = cover?.let {
        if (!it.full && (it.by == "credit" || it.by == "rolled" || it.projected)) it.amount else 0.0
    } ?: 0.0
    // Builds the first day of the current month from the first eight characters of today(), so
    // month keys are expected to be first-of-month ISO dates.
    val isCurrent = month == today().take(8) + "01"
    // Fallback chain for the fee: a positive bill plus outside debt. Otherwise the case's billed
    // minus paid, floored at 0. Otherwise, for the current month only, the expected price.
    // Otherwise 0. The case is consulted only when no positive bill exists.
    val fee = row.billed[month]?.takeIf { it > 0.0 }?.let { it + (row.debt[month]?.outside ?: 0.0) }
        ?: case?.let { kotlin.math.max(0.0, it.billed - it.paid) }
        ?: (if (isCurrent) row.expected?.price else null)
        ?: 0.0
    // Example: a bill of 2000 plus 300 outside debt gives a fee of 2300. A partial credit cover of
    // 500 brings the default to 1800. The result never goes below zero.
    val default = kotlin.math.max(0.0, fee - coverPart)

    // Remembered per athlete and month, so the dialog for another cell starts with an empty field.
    val textState = remember(athleteId, month) { mutableStateOf("") }
    val touchedState = remember(athleteId, month) { mutableStateOf(false) }
    // Prefills the rounded default until the operator types. The effect reruns when the default
    // changes, for example after the case loads. A zero default leaves the field as it is.
    LaunchedEffect(default) { if (!touchedState.value && default > 0.0) textState.value = default.roundToInt().toString() }
    // Spaces are removed and a comma is accepted as the decimal mark, so "1 500,50" parses as
    // 1500.5.
    val got = textState.value.replace(" ", "").replace(',', '.').toDoubleOrNull()
    // Разница между суммой по умолчанию и введённой, с точностью до копеек.
    val gap = if (got != null && default > 0.0) (((default - got) * 100).roundToInt()) / 100.0 else 0.0
    // Whether an underpayment should also rewrite the month's receipt; it starts as "no".
    val fixReceiptState = remember(athleteId, month) { mutableStateOf(false) }
    // The operator's explicit overpay choice; empty means the computed default is used.
    val pickedState = remember(athleteId, month) { mutableStateOf("") }
    // Only months still owing at least a kopeck are kept, oldest first.
    val debts = (case?.debtMonths ?: emptyList()).filter { it.owed >= 0.01 }.sortedBy { it.period }
    // Более ранние выставленные, но не оплаченные и не покрытые месяцы — только если долг не учтён в кейсе.
    val earlier = if (case != null && !(case!!.debtIn > 0.5)) row.billed.keys.filter {
        it < month && (row.billed[it] ?: 0.0) > 0.0 && row.paid[it] == null &&
            row.covered[it]?.full != true
    }.sorted() else emptyList<String>()
    // Выбор по умолчанию: долг, если он есть, иначе баланс.
    val over = pickedState.value.ifEmpty { if (debts.isNotEmpty()) "debt" else "balance" }

    // The dialog's own button slot holds only Cancel. The payment buttons are inside the body, so
    // they can use the computed plan.
    PoolDialog(title = "Оплата за ${monthTitle(month)}", onDismiss = onDismiss,
        buttons = { PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary) }) {
        // Arguments are positional and must follow the body's parameter order. The same state
        // holders are shared so the body can write them.
        PayMethodDialogBody(
            row, isCurrent, textState, touchedState, got, default, gap, fixReceiptState, earlier, month,
            debts, over, pickedState, cover, onConfirm, caseState,
        )
    }
}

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
    // The delegates write straight into the holders remembered by PayMethodDialog, so edits
    // survive recomposition of the parent.
    var text by textState
    var touched by touchedState
    var fixReceipt by fixReceiptState
    var picked by pickedState
    val case by caseState

    KidNameText(row.fullName, row.accountNo, style = MaterialTheme.typography.titleMedium)
    // Explains where the amount comes from; see expectedHint.
    Text(
        expectedHint(row.expected, current),
        Modifier.padding(top = 4.dp, bottom = 10.dp),
        color = neutral700, fontSize = 14.sp, lineHeight = 19.sp,
    )
    // Typing sets touched, which stops the prefill in PayMethodDialog from overwriting the
    // operator's amount.
    PoolField(
        text,
        { text = it; touched = true },
        "Получено, ₽",
        keyboardType = KeyboardType.Number,
        error = if (text.isNotBlank() && (got == null || got <= 0.0)) "Сумма — числом рублей" else null,
    )

    // A comparison note appears only when both the typed amount and the default are positive.
    val note = if (got != null && got > 0.0 && want > 0.0) {
        when {
            // A positive gap means less than the receipt. The amount is rounded to whole rubles
            // for display.
            gap > 0.0 -> "Меньше квитанции на " + money(gap.roundToLong()) + "."
            // A negative gap means more than the receipt; its absolute value is shown.
            gap < 0.0 -> "Больше квитанции на " + money((-gap).roundToLong()) + " — куда их деть?"
            else -> "Сходится с квитанцией — месяц закроется."
        }
    } else null
    note?.let {
        Text(
            it, Modifier.padding(top = 8.dp),
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
    }

    // For an underpayment the operator chooses between lowering the receipt to this amount and
    // carrying the difference as debt into the next receipt. "Нет" is preselected.
    if (gap > 0.0) {
        Text(
            "Сумма не совпадает с квитанцией — поставить в квитанции эту же сумму?",
            Modifier.padding(top = 10.dp),
            color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp,
        )
        // Choosing "yes" is recorded in fixReceipt, which goes into the plan below only while the
        // gap is positive.
        PoolRadio(fixReceipt, { fixReceipt = true }, "Да, поставить", "неполный месяц — месяц закроется")
        PoolRadio(
            !fixReceipt, { fixReceipt = false }, "Нет",
            money(gap.roundToLong()) + " уйдут в долг и войдут в следующую квитанцию",
        )
    } else if (gap < 0.0 && earlier.isNotEmpty()) {
        // With an overpayment and earlier unpaid months, only a warning is shown and no overpay
        // choice is offered. The plural text is used for several months, and the single month is
        // named when there is one.
        Text(
            "Раньше не оплачены: " + earlier.joinToString(", ") { monthTitle(it) } +
                ". Их долг перейдёт в квитанцию за " + monthTitle(month) +
                ", и лишние деньги пойдут в него. Лучше отметить сначала " +
                (if (earlier.size > 1) "те месяцы." else monthTitle(earlier.first()) + "."),
            Modifier.padding(top = 8.dp),
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
    } else if (gap < 0.0 && case?.ready != false) {
        // The debt option appears only when the case lists owed months; it lists each month with
        // its sum.
        if (debts.isNotEmpty()) {
            PoolRadio(
                over == "debt", { picked = "debt" }, "В счёт долга прошлых месяцев",
                debts.joinToString(", ") {
                    // The debt period is cut to year and month and turned into a first-of-month
                    // key for monthTitle.
                    monthTitle(it.period.take(7) + "-01") + " — " + money(it.owed.roundToLong())
                },
            )
        }
        // "Balance" carries the extra money forward. It is the default pick when there are no
        // debts.
        PoolRadio(over == "balance", { picked = "balance" }, "Вперёд — в счёт следующих месяцев", "оплатили заранее")
        // "Receipt" sets this month's receipt to the received sum.
        PoolRadio(
            over == "receipt", { picked = "receipt" }, "Цена месяца другая, договорились",
            "квитанция за " + monthTitle(month) + " на эту сумму",
        )
    }

    Spacer(Modifier.height(12.dp))
    // The amount must be positive and at most one million for the payment buttons to be enabled.
    val ok = got != null && got > 0.0 && got <= 1e6
    // выбор для переплаты уходит в план, только если он был показан
    val overChoice = if (gap < 0.0 && earlier.isEmpty() && case?.ready != false) over else null
    // Sums the case's paid figure and, for a credit cover, that cover's amount; any other cover
    // adds nothing.
    val credit = (case?.paid ?: 0.0) + (if (cover?.by == "credit") cover.amount else 0.0)
    // The plan carries the typed amount, whether to fix the receipt (true only for an underpayment
    // with "yes" chosen), the overpay choice or null, and the credit sum.
    val plan = PayPlan(got, gap > 0.0 && fixReceipt, overChoice, credit)
    // Both buttons send the same plan and differ only in the method code.
    PoolButton("Наличные", { onPick("cash", plan) }, enabled = ok, fullWidth = true)
    Spacer(Modifier.height(8.dp))
    PoolButton(
        "Чек по QR", { onPick("qr", plan) }, PoolButtonVariant.Secondary,
        enabled = ok, fullWidth = true,
    )
}

/**
 * Builds the hint under the kid's name in the pay dialog.
 */
private fun expectedHint(e: MoneyExpected?, current: Boolean): String {
    // No positive price means the server gave no figure.
    if (e == null || e.price <= 0) return "Цену бассейн не сосчитал — встанет цена тарифа."
    // For a month other than the current one, only a generic sentence is shown.
    if (!current) return "Абонемент встанет на этот месяц, цена — из тарифа."
    val parts = mutableListOf("К оплате ${money(e.price.toLong())}")
    // familyIndex picks the ordinal word by its position in the list: 1 gives "второй", and 5 or
    // more gives "следующий".
    if (e.familyIndex >= 1) {
        val ord = listOf("первый", "второй", "третий", "четвёртый", "пятый")
            .getOrElse(e.familyIndex) { "следующий" }
        // Names the first sibling in familyBefore as the one paying the full price, when there is
        // one.
        val before = e.familyBefore.firstOrNull()?.let { " (полную платит $it)" } ?: ""
        parts += "$ord ребёнок в семье$before"
    }
    // Shown only for a partial month. For example, 6 of 8 lessons; a full 8 of 8, or 0, is
    // skipped.
    if (e.lessonsLeft in 1 until e.lessonsTotal)
        parts += "с дня записи: ${e.lessonsLeft} из ${e.lessonsTotal} тренировок"
    if (e.discount > 0) parts += "перерасчёт по справке −${money(e.discount.toLong())}"
    if (e.fixed) parts += "сумма квитанции поставлена вручную"
    // The full price is added only when it differs from the price asked.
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
    // The guess's plan is used only when keptWithCell is set; otherwise the clicked month and no
    // explanation are shown.
    val plan = guess.plan?.takeIf { it.keptWithCell }
    // The title uses the row label, name and number. The confirm slot holds only Cancel, and the
    // yes/no buttons are in the body.
    PoolDialog(title = "Это оплата за ${row.label}?", onDismiss = onClose,
        confirm = { PoolButton("Отмена", onClose, PoolButtonVariant.Secondary) }) {
        // The month comes from the plan (cut to year-month and made first-of-month) when it has at
        // least seven characters. Otherwise the clicked cell's month is used.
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

// Dialog that lists rows, filters them by a search query and confirms the chosen row.
@Composable
internal fun ChildPickerDialog(
    title: String,
    subtitle: String,
    confirmText: String,
    rows: List<MoneyRow>,
    onConfirm: (MoneyRow) -> Unit,
    onDismiss: () -> Unit,
    suggestedAthleteId: String? = null,
) {
    // Remembered without keys, so the query and selection live as long as the dialog stays in
    // composition.
    val query = remember { mutableStateOf("") }
    // The suggested row starts chosen. A selection survives query changes, so the confirmed row
    // may be one the current filter hides.
    val chosen = remember { mutableStateOf(rows.firstOrNull { it.athleteId == suggestedAthleteId }) }
    // Recomputed on every composition from all rows with the same matching rules as the board
    // search.
    val found = rows.filter { it.found(query.value) }
    // Normalized athlete name: trimmed, inner whitespace collapsed, "ё" folded.
    val nameKey = remember {
        { r: MoneyRow -> r.athleteName.trim().replace(Regex("\\s+"), " ").foldYo() }
    }
    // Includes the chosen row itself, so a size above one means at least one other kid with the
    // same normalized name.
    val namesakes = chosen.value?.let { c -> rows.filter { nameKey(it) == nameKey(c) } } ?: emptyList()
    PoolDialog(
        title = title,
        onDismiss = onDismiss,
        buttons = {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
            PoolButton(
                confirmText,
                remember(onConfirm) { { chosen.value?.let { onConfirm(it) } } },
                enabled = chosen.value != null,
            )
        },
    ) {
        // The content gets the live holders, so taps in the list update the selection the confirm
        // button reads.
        ChildPickerDialogContent(subtitle, namesakes, query, found, chosen, suggestedAthleteId)
    }
}

/** Содержимое диалога выбора ребёнка: поле поиска, список найденных и
 * предупреждение об однофамильцах для выбранного. */
@Composable
private fun ColumnScope.ChildPickerDialogContent(
    note: String,
    namesakes: List<MoneyRow>,
    query: MutableState<String>,
    found: List<MoneyRow>,
    chosen: MutableState<MoneyRow?>,
    guessId: String?,
) {
    Text(note, color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
    Spacer(Modifier.height(12.dp))
    PoolField(
        query.value,
        { query.value = it },
        placeholder = "фамилия или № ребёнка",
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    // The list is capped at 260dp and scrolls on its own, so a long result does not push the
    // dialog past the screen.
    Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
        // The empty message depends on whether the query asked for a kid number or a name.
        if (found.isEmpty()) {
            Text(
                if (kidNoAsked(query.value) != null) "Ребёнка с этим номером в оплатах нет"
                else "По этой фамилии никого нет",
                modifier = Modifier.padding(vertical = 10.dp),
                color = neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        // Selection is matched by athleteId, so a row object from a fresh list still shows as
        // chosen.
        found.forEach { row ->
            val on = row.athleteId == chosen.value?.athleteId
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { chosen.value = row }
                    .background(if (on) cyan100 else Color.Transparent)
                    .padding(horizontal = 8.dp, vertical = 9.dp)
            ) {
                KidNameText(
                    row.fullName,
                    row.accountNo,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    color = ink,
                )
                // Group (or "без группы") and, for the guessed athlete, a "похоже" marker.
                Text(
                    listOfNotNull(
                        row.groupName ?: "без группы",
                        "похоже".takeIf { row.athleteId == guessId },
                    ).joinToString(" · "),
                    color = neutral700,
                    fontSize = 12.5.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
    val picked = chosen.value
    // The namesake warning appears only when another row shares the chosen name.
    if (picked != null && namesakes.size > 1) {
        // Everyone except the chosen kid; the text uses singular or plural wording by this count.
        val others = namesakes.filter { it.athleteId != picked.athleteId }
        // Числительное словом для 2–4 однофамильцев, иначе цифрой
        val count = listOf("", "", "двое", "трое", "четверо").getOrNull(namesakes.size)
            ?.takeIf { it.isNotEmpty() } ?: namesakes.size.toString()
        // Each kid is described as "name · number · group", so the operator can compare with the
        // payment's purpose.
        val about = { r: MoneyRow -> listOfNotNull(r.label, r.groupName).joinToString(" · ") }
        Text(
            "«${picked.athleteName.trim()}» в ведомости $count. Выбран: ${about(picked)}. " +
                "${if (others.size > 1) "Другие" else "Другой"}: ${others.joinToString("; ") { about(it) }}. " +
                "Сверьте отчество и номер с назначением платежа.",
            modifier = Modifier.padding(top = 10.dp),
            color = magenta700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }
}

@Composable
private fun ClearMonthDialog(
    months: List<String>,
    preset: String,
    paidIn: (String) -> Int,
    onClear: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Falls back to the latest offered month when the preset isn't among them.
    val month = remember {
        // The preset is used if offered. Otherwise the latest offered month is used, and with no
        // months at all the preset is kept. Remembered without keys, so the picked month survives
        // recomposition.
        mutableStateOf(preset.takeIf { it in months } ?: months.lastOrNull() ?: preset)
    }
    // Counted again for each picked month; the destructive button is enabled only when the count
    // is above zero.
    val count = paidIn(month.value)
    PoolDialog(
        title = "Снять оплаты за месяц",
        onDismiss = onClose,
        actions = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary
            )
            PoolButton(
                text = "Снять",
                onClick = remember(onClear) { { onClear(month.value) } },
                enabled = count > 0,
                destructive = true,
            )
        },
    ) {
        // A fixed warning: marks, payments and subscriptions for the month are removed, nothing is
        // sent to clients, and statement lines become open again.
        Text(
            "Уйдут отметки вместе с платежами и абонементами за этот месяц. " +
                "Клиентам ничего не отправляется, а строки выписки откроются " +
                "заново: тот же файл можно загрузить ещё раз.",
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
        ) {
            // Months are shown as short tabs in a horizontally scrolling row; the picked one is
            // highlighted.
            months.forEach { candidate ->
                val on = candidate == month.value
                Text(
                    shortMonth(candidate),
                    Modifier
                        .clickable(onClick = remember(candidate) { { month.value = candidate } })
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    color = if (on) cyan700 else neutral700,
                    fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    lineHeight = 17.sp,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // States how many marks will go, or that there are none.
        Text(
            if (count > 0) "${monthTitle(month.value)}: отметок $count — снимутся все."
            else "За ${monthTitle(month.value)} отметок нет.",
            color = if (count > 0) magenta700 else neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}

private fun readState(stateDelegate: androidx.compose.runtime.State<MoneyState>) =
    stateDelegate.value

private fun readPaying(paying: androidx.compose.runtime.State<Pair<MoneyRow, String>?>) =
    paying.value

/**
 * Writing the shared holder is all it takes to open or close a dialog; the screen reads the same
 * MutableState and recomposes.
 */
private fun writePaying(paying: androidx.compose.runtime.MutableState<Pair<MoneyRow, String>?>, value: Pair<MoneyRow, String>?) {
    paying.value = value
}

private fun readUnpaying(unpaying: androidx.compose.runtime.State<Pair<MoneyRow, String>?>) =
    unpaying.value

private fun writeUnpaying(unpaying: androidx.compose.runtime.MutableState<Pair<MoneyRow, String>?>, value: Pair<MoneyRow, String>?) {
    unpaying.value = value
}

private fun readGuessing(guessing: androidx.compose.runtime.State<Triple<MoneyRow, String, MoneyGuess>?>) =
    guessing.value

private fun writeGuessing(guessing: androidx.compose.runtime.MutableState<Triple<MoneyRow, String, MoneyGuess>?>, value: Triple<MoneyRow, String, MoneyGuess>?) {
    guessing.value = value
}

private fun readAssigning(assigning: androidx.compose.runtime.State<MoneyUnmatched?>) =
    assigning.value

private fun writeAssigning(assigning: androidx.compose.runtime.MutableState<MoneyUnmatched?>, value: MoneyUnmatched?) {
    assigning.value = value
}

private fun readDismissing(dismissing: androidx.compose.runtime.State<MoneyUnmatched?>) =
    dismissing.value

private fun writeDismissing(dismissing: androidx.compose.runtime.MutableState<MoneyUnmatched?>, value: MoneyUnmatched?) {
    dismissing.value = value
}

private fun readClearing(clearing: androidx.compose.runtime.State<Boolean>) =
    clearing.value

private fun writeClearing(clearing: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    clearing.value = value
}

private fun readReminding(reminding: androidx.compose.runtime.State<Boolean>) =
    reminding.value

private fun writeReminding(reminding: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    reminding.value = value
}

@Composable
private fun AdminMoneyBody(
    vm: MoneyViewModel,
    onBack: () -> Unit,
    pickStatement: () -> Unit,
    state: MoneyState,
    paying: androidx.compose.runtime.MutableState<Pair<MoneyRow, String>?>,
    unpaying: androidx.compose.runtime.MutableState<Pair<MoneyRow, String>?>,
    guessing: androidx.compose.runtime.MutableState<Triple<MoneyRow, String, MoneyGuess>?>,
    assigning: androidx.compose.runtime.MutableState<MoneyUnmatched?>,
    dismissing: androidx.compose.runtime.MutableState<MoneyUnmatched?>,
    clearing: androidx.compose.runtime.MutableState<Boolean>,
    reminding: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The whole board scrolls vertically here, while MoneyGrid scrolls only horizontally, so the
    // two scrolls do not compete.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Grid and row callbacks only write the dialog holders. The actual view-model calls happen
        // in the dialogs composed by AdminMoneyScreen.
        MoneyBody(
            state = state,
            vm = vm,
            onBack = onBack,
            onPay = { row, month -> writePaying(paying, Pair(row, month)) },
            onUnpay = { row, month -> writeUnpaying(unpaying, Pair(row, month)) },
            onGuess = { row, month, guess -> writeGuessing(guessing, Triple(row, month, guess)) },
            onAssign = { u -> writeAssigning(assigning, u) },
            onDismiss = { u -> writeDismissing(dismissing, u) },
            onClearMonth = { writeClearing(clearing, true) },
            onRemind = { writeReminding(reminding, true) },
            onPickStatement = pickStatement,
        )
    }

}

@Composable
private fun UnpayDialogButtons(vm: MoneyViewModel, row: MoneyRow, month: String, unpaying: androidx.compose.runtime.MutableState<Pair<MoneyRow, String>?>) {
    PoolButton("Отмена", { writeUnpaying(unpaying, null) }, variant = PoolButtonVariant.Secondary)
    // Calls unmark, then closes the dialog without waiting for the result.
    PoolButton("Убрать", { vm.unmark(row, month); writeUnpaying(unpaying, null) }, destructive = true)
}

// Button rows of the admin money dialogs: cancel and remove for an unmatched payment,
// and cancel and remind for a group of people.

@Composable
private fun DismissDialogButtons(vm: MoneyViewModel, payment: MoneyUnmatched, dismissing: MutableState<MoneyUnmatched?>) {
    PoolButton("Отмена", { dismissing.value = null }, variant = PoolButtonVariant.Secondary)
    // Calls dismiss for this payment, then closes the dialog.
    PoolButton("Убрать", { vm.dismiss(payment); dismissing.value = null }, destructive = true)
}

@Composable
private fun RemindDialogButtons(vm: MoneyViewModel, due: List<MoneyRow>, reminding: MutableState<Boolean>) {
    // Cancel only closes the dialog; nothing is sent.
    PoolButton("Отмена", { reminding.value = false }, variant = PoolButtonVariant.Secondary)
    // Sends one reminder call for the whole due list, then resets reminding to false.
    PoolButton("Напомнить", { vm.remind(due); reminding.value = false })
}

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
    // The grid and totals use state.shown, the rows prepared for display, while the pickers
    // elsewhere use state.rows.
    val visible = state.shown
    val rawMonth = state.thisMonth
    // One flag gates the grid cells, unmatched actions, price saving and the bottom buttons while
    // a request or statement parse is running.
    val canRunClientWork = !state.busy && !state.statementLoading
    // Шапка, поиск и заголовок сетки — с боковыми отступами.
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        // The header subtitle shows the current month and either "everyone paid" or the number of
        // debtors.
        val debtorsCount = state.unpaid.size
        val status = monthTitle(rawMonth) + " · " +
            if (debtorsCount == 0) "заплатили все" else plural(debtorsCount, "должник", "должника", "должников")
        ScreenHeader(title = "Оплаты", subtitle = status, onBack = onBack)

        // Узнанные платежи из выписки — сразу под шапкой.
        RecognizedBlock(state, vm::toggleRecognized, vm::recognizedGo)

        // Each keystroke goes to the view model, which holds the query in state.
        PoolField(
            value = state.query,
            onValueChange = remember(vm) { { q: String -> vm.onQuery(q) } },
            label = "Поиск по фамилии",
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        // Index 0 means debtors first; the choice is passed to onSort as a boolean.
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
    // With a blank query, an empty list means nobody has paid yet. With a query, it means the
    // search found nothing.
    if (visible.isEmpty()) {
        EmptyState(
            title = if (state.query.isBlank()) "Оплат ещё нет" else "По этой фамилии никого нет",
            text = if (state.query.isBlank()) "Сетка заполнится, когда за кого-нибудь заплатят." else null,
        )
    } else {
        // The last argument handles taps on fully covered cells by showing an explanation instead
        // of opening a dialog.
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
                    // The text is passed to tell. For rolled debt, it names the month whose
                    // receipt absorbed it. Otherwise it gives the overpay amount and whether it
                    // came from credit or the balance.
                    vm.tell(msg)
                }
            },
        )
        // Totals are taken over the displayed rows, so a search narrows them as well.
        MoneyTotals(visible, rawMonth)
    }

    // Всё ниже таблицы — с боковыми отступами, как остальной экран.
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        // A non-null from means earlier months are shown, so a button hides them. Otherwise, if
        // earlier marks exist, their count and sum are shown with a button to reveal them.
        val early = state.before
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

    // This section is drawn only when there are unmatched payments; its heading shows their
    // number.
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
            // Remembered per payment, so each row keeps a stable callback across recompositions.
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
        // The statement upload and report.
        StatementBlock(state, onPickStatement)

        // Prices can be edited only once a plan is loaded.
        state.plan?.let { PricesBlock(it, canRunClientWork, vm::savePrices) }

        SectionKicker("Ещё")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The reminder button appears only when someone owes for the current month; it shows
            // their number.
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

// Bank statement block: the upload button, the statement summary and its rows.
@Composable
private fun StatementBlock(
    state: MoneyState,
    onPick: () -> Unit,
) {
    // Upload section; the button label switches while a file is being parsed.
    SectionKicker("Банковская выписка")
    Text(
        "Файл из интернет-банка — .csv, .xlsx или .txt: что сошлось, бассейн отметит сам, " +
            "сомнительное встанет в сетку знаком вопроса.",
        color = Neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
    // Disabled during parsing and while other work is busy.
    PoolButton(
        text = if (state.statementLoading) "Разбираем выписку…" else "Выбрать файл",
        onClick = onPick,
        variant = PoolButtonVariant.Secondary,
        enabled = !state.statementLoading && !state.busy,
    )
    // Nothing more to show until a statement has been parsed.
    val report = state.statement ?: return
    // Report summary: file name, then counters for applied, pending and unknown rows. The
    // "already" counter appears only when positive.
    Spacer(Modifier.height(12.dp))
    state.statementName?.let {
        Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
    Spacer(Modifier.height(6.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Tag("проведено ${report.applied}", RowStatus.Ok)
        Tag("на проверку ${report.pending}", RowStatus.Wait)
        Tag("не опознано ${report.unknown}", RowStatus.Crit)
        if (report.already > 0) Tag("уже было ${report.already}", RowStatus.Info)
    }
    // The hint about question-mark cells appears only when some rows need review.
    if (report.pending > 0) {
        Text(
            "Клетки со знаком вопроса в сетке выше — платежи, в которых бассейн не уверен. " +
                "Нажмите на такую: там строка выписки целиком, и решение за вами.",
            modifier = Modifier.padding(top = 10.dp),
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }
    // One block per statement row: amount and state tag, then date, kids and event, an optional
    // note and the raw line.
    for (row in report.items) {
        Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(money(row.amount.toLong()), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(10.dp))
                // "matched" and "review" have their own labels; any other state is shown as not
                // recognized.
                Tag(
                    when (row.state) {
                        "matched" -> "проведено"
                        "review" -> "на проверку"
                        else -> "не опознано"
                    },
                    when (row.state) {
                        "matched" -> RowStatus.Ok
                        "review" -> RowStatus.Wait
                        else -> RowStatus.Crit
                    },
                )
            }
            // When there is no date, no kid label and no event, the line reads "плательщик не
            // найден".
            Text(
                listOfNotNull(
                    row.date?.let(::formatDate),
                    row.kidsLabel(),
                    row.eventTitle?.let { "взнос: $it" },
                ).joinToString(" · ").ifBlank { "плательщик не найден" },
                modifier = Modifier.padding(top = 3.dp),
                color = Ink,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            row.note?.let {
                Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
            Text(
                row.text,
                modifier = Modifier.padding(top = 3.dp),
                color = Neutral700,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }
    }
}
