package ru.pelvovan.app.ui.admin.sections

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
import androidx.compose.ui.unit.dp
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
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyUnmatched
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.AssignConfirmDialog
import ru.pelvovan.app.ui.admin.KidNameText
import ru.pelvovan.app.ui.admin.OverlapConfirmDialog

/** The admin money board: payments by month, statement upload and the payment dialogs. */
@Composable
fun AdminMoneyScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // The view model is built from the shared api, so this screen's data does not depend on the
    // AdminViewModel passed in.
    val vm: MoneyViewModel = poolViewModel { MoneyViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so opened() runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.opened() }
    PoolBackHandler(onBack = onBack)
    // What is being paid / unpaid right now; null = the dialog is closed.
    val payingState = remember { mutableStateOf<Pair<MoneyRow, String>?>(null) }
    // The MutableState object itself goes to AdminMoneyBody, so a write from the body and a write
    // here open or close the same dialog.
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
    val pickStatement = rememberFilePicker { picked ->
        if (picked != null) vm.sendStatement(picked)
    }

    Box(Modifier.fillMaxSize()) {
        when {
            // The full-screen spinner shows only on a first load with nothing to show. Once rows
            // exist, a refresh keeps the board and uses the pull-to-refresh indicator.
            state.loading && state.rows.isEmpty() && state.error == null -> {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Оплаты", onBack = onBack)
                    Loading()
                }
            }
            // An error over a non-empty board falls through to the board, so stale rows stay
            // visible.
            state.rows.isEmpty() && state.error != null -> {
                // Nothing loaded and an error: show it instead of an empty board.
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Оплаты", onBack = onBack)
                    ErrorState(
                        title = "Не удалось загрузить оплаты",
                        message = state.error,
                        onRetry = vm::refresh,
                    )
                }
            }
            else -> PoolRefreshBox(
                refreshing = state.loading,
                onRefresh = vm::refresh
            ) {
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

        // This sits outside the `when` so messages show in the loading and error states too.
        PoolToastHost(message = state.message, onShown = vm::clearMessage)
    }

    // The dialogs come after the Box so they draw above the board. Several can be open at once if
    // their states are set together.
    paying?.let { (row, month) ->
        PayMethodDialog(
            row = row,
            month = month,
            // Null: no overpay case for this row and month.
            loadOverpay = remember(vm, row, month) {
                // Remembered per row and month so the dialog gets the same loader across
                // recompositions and does not refetch on each one.
                suspend { vm.overpayCaseOrNull(row.athleteId, month) }
            },
            onConfirm = remember(vm, row, month) {
                { method, plan ->
                    vm.mark(row, month, method, plan)
                    // The dialog closes as soon as mark is called. The outcome, including an
                    // overlap conflict, comes back through state.
                    paying = null
                }
            },
            onDismiss = remember { { paying = null } },
        )
    }

    // An overlap conflict reported by the server; resolved right here.
    val overlapConflict = state.overlap
    // The overlap dialog is driven by view-model state, not a local flag, so only cancelOverlap or
    // confirmOverlap can close it.
    if (overlapConflict != null) {
        val askBusy = state.busy
        OverlapConfirmDialog(
            conflict = overlapConflict.ask,
            busy = askBusy,
            onCancel = remember(vm) { vm::cancelOverlap },
            onConfirm = remember(vm) { vm::confirmOverlap },
            confirmVerb = "Отметить",
        )
    }

    // The statement match the operator is being asked to confirm.
    val pendingAssign = state.assignAsk
    if (pendingAssign != null) {
        AssignConfirmDialog(
            ask = pendingAssign.ask,
            athleteName = getLabel(pendingAssign.row),
            athleteMiddle = pendingAssign.row.athleteMiddleName,
            amount = pendingAssign.amount,
            line = pendingAssign.line,
            confirmOnly = pendingAssign.payment != null,
            onConfirm = remember(vm) { vm::confirmAssign },
            onCancel = remember(pendingAssign, vm) {
                {
                    // With a payment, the operator only confirms (confirmOnly). Cancelling then
                    // reroutes by reason.
                    if (pendingAssign.ask.reason == "payer_not_family" &&
                        pendingAssign.payment != null) {
                        // Not this family: drop the ask and send the payment
                        // back to the picker so it can land on the right one.
                        vm.cancelAssign()
                        // Setting assigning opens the child picker below for the same payment. The
                        // ask is cleared first so the two dialogs do not overlap.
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
            onReject = remember(vm) { vm::cancelAssign },
        )
    }

    // Confirm before deleting a payment mark.
    unpaying?.let { (row, month) ->
        val current = row.paid[month]
        PoolDialog(
            title = "Убрать оплату за ${monthTitle(month)}?",
            onDismiss = remember { { unpaying = null } },
            buttons = { UnpayDialogButtons(vm = vm, row = row, month = month, unpaying = unpayingState) },
        ) {
            KidNameText(
                getFullName(row),
                row.accountNo,
                style = MaterialTheme.typography.titleMedium,
            )
            // With no mark for this month, only the name and the warning are shown.
            if (current != null) {
                // Missing parts drop out. For example, a cash mark with no date reads "<amount> ·
                // наличными".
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
            onAccept = remember(vm, row, month, guess) {
                { vm.acceptGuess(row, month, guess); guessing = null }
            },
            onReject = remember(vm, guess) { { vm.rejectGuess(guess); guessing = null } },
            onDismiss = remember { { guessing = null } },
        )
    }

    // An unmatched payment: pick whose it is.
    assigning?.let { payment ->
        val amount = money(payment.amount)
        // With no paidOn, the subtitle is just the amount followed by ". ".
        val arrived = payment.paidOn?.let { "пришли ${formatDate(it)}" }
        val subtitle = "${listOfNotNull(amount, arrived).joinToString(" · ")}. " +
            "Деньги встанут тем месяцем, когда пришли; у отчисленного с долгом — в его неоплаченную квитанцию."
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
            // A blank details string is left out rather than shown as empty quotes.
            Text(
                text = listOfNotNull(
                    money(payment.amount),
                    payment.paidOn?.let { "от ${formatDate(it)}" },
                    payment.details.takeIf { it.isNotBlank() }?.let { "«$it»" },
                ).joinToString(" · ") + ". Строка уйдёт из списка и обратно не вернётся, даже если снова загрузить ту же выписку. Деньги при этом никуда не списываются. Так поступают с эквайрингом и переводами между своими счетами: к тренировкам они отношения не имеют.",
                fontSize = 14.sp,
                lineHeight = 19.sp,
                color = Neutral700
            )
        }
    }

    if (clearing) {
        // countPaid counts rows with any mark for the chosen month. It is re-remembered whenever
        // state changes, so the count follows fresh rows.
        ClearMonthDialog(
            months = state.months,
            thisMonth = state.thisMonth,
            countPaid = remember(state) { { month -> state.rows.count { it.paid[month] != null } } },
            onUnmark = remember(vm) { { month -> vm.unmarkMonth(month); clearing = false } },
            onDismiss = remember { { clearing = false } },
        )
    }

    if (reminding) {
        // due is read once per composition. The count in the text and the list the buttons act on
        // come from the same snapshot.
        val due = state.unpaid
        PoolDialog(
            title = "Напомнить об оплате?",
            onDismiss = remember { { reminding = false } },
            buttons = { RemindDialogButtons(vm = vm, due = due, reminding = remindingState) },
        ) {
            Text(
                text = buildString {
                    append("Уйдёт сообщение в приложение и личный кабинет ")
                    // Three forms are passed for the count, in the dative case. The two plural
                    // forms are the same word.
                    append(due.size.plural("семье", "семьям", "семьям"))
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

// Label for an athlete row: surname + first name, or first name only.
private fun getLabel(row: MoneyRow): String {
    // getFullName is empty only when both name parts are null or blank. For example, last name ""
    // and first name null gives "Без имени".
    val fullName = getFullName(row)
    return fullName.ifEmpty { "Без имени" }
}

// Surname + first name; blank when there's no name at all.
private fun getFullName(row: MoneyRow): String = listOfNotNull(
    row.athleteLastName?.takeIf { it.isNotBlank() },
    row.athleteFirstName?.takeIf { it.isNotBlank() },
).joinToString(" ")

/**
 * A null or unknown method maps to null, so listOfNotNull drops it from the summary line.
 */
private fun payMethodName(method: String?): String? = when (method) {
    "cash" -> "наличными"
    "site" -> "переводом"
    "wallet" -> "с абонемента"
    "other" -> "вручную"
    else -> null
}
