/*
 * Manages a month's receipts: month navigation, the automatic-issue toggle, bulk issue and
 * combined PDFs, client disputes, and a searchable list with per-row issue, amount and PDF
 * actions. Every action goes through ReceiptsViewModel, and state.busy disables the buttons that
 * change data while a request runs. The screen itself holds only which dialog is open: amountFor,
 * agreeing or rejecting, each cleared on cancel or confirm. state.viewing opens the file viewer,
 * and closeFile dismisses it.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.DisputeAgreeDialog
import ru.pelvovan.app.ui.admin.KidNameText

/** Квитанции месяца: выставить, поправить сумму, разобрать оспаривания, открыть PDF. */
@Composable
fun AdminReceiptsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val vm: ReceiptsViewModel = poolViewModel { ReceiptsViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()
    // Refreshes once each time the screen enters composition.
    LaunchedEffect(Unit) { vm.refresh() }
    PoolBackHandler(onBack = onBack)
    // A non-null value here means the matching dialog is shown for that receipt or dispute
    // request.
    var amountFor by remember { mutableStateOf<MoneyReceipt?>(null) }
    var agreeing by remember { mutableStateOf<PoolRequest?>(null) }
    var rejecting by remember { mutableStateOf<PoolRequest?>(null) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = poolScreenPadding)) {
            // Appends "-01" to state.month to form a first-of-month date string for monthTitle.
            ScreenHeader("Квитанции", subtitle = monthTitle("${state.month}-01"), onBack = onBack)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PoolButton("← месяц", { vm.shiftMonthBy(-1) }, PoolButtonVariant.Ghost)
                PoolButton("месяц →", { vm.shiftMonthBy(1) }, PoolButtonVariant.Ghost)
            }
            // The auto-issue block is hidden until state.auto is non-null.
            state.auto?.let { auto ->
                Text(
                    if (auto.enabled) "Квитанции выставляются сами" else "Выставление приостановлено",
                    color = neutral700, fontSize = 13.5.sp,
                )
                // The button sends the opposite of the current flag, so pressing it while enabled
                // pauses issuing.
                PoolButton(
                    if (auto.enabled) "Приостановить" else "Возобновить",
                    { vm.setAuto(!auto.enabled) }, PoolButtonVariant.Secondary, enabled = !state.busy,
                )
            }
            Spacer(Modifier.height(10.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PoolButton("Выставить всем", vm::issueAll, enabled = !state.busy)
                // The first openPack argument is true for the new-only button and false for the
                // all-receipts button; both pass 1 as the second argument.
                PoolButton("Новые одним PDF", { vm.openPack(true, 1) }, PoolButtonVariant.Secondary)
                PoolButton("Все одним PDF", { vm.openPack(false, 1) }, PoolButtonVariant.Ghost)
            }
            if (state.disputes.isNotEmpty()) {
                SectionKicker("Оспаривания · ${state.disputes.size}")
                state.disputes.forEach { request ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        // The name falls back from athleteName to a non-blank who, then to the
                        // name on the receipt with the same athleteId. The disputed amount is
                        // appended when the payload has one. If everything is null, the line is
                        // empty.
                        Text(listOfNotNull(request.athleteName ?: request.who.ifBlank { null } ?: state.items.firstOrNull { it.athleteId == request.athleteId }?.athleteName, request.payload?.amount?.let { "в квитанции $it ₽" }).joinToString(" · "))
                        Text(request.comment ?: "Клиент оспаривает квитанцию", color = neutral700, fontSize = 13.5.sp)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // These buttons only stage the request; the action runs when the
                            // dialog confirms.
                            PoolButton("Согласовать", { agreeing = request }, enabled = !state.busy)
                            PoolButton("Отклонить", { rejecting = request }, PoolButtonVariant.Secondary, enabled = !state.busy)
                        }
                    }
                }
            }
            // The three counts come straight from the issued, paidNoReceipt and waiting lists in
            // state.
            SectionKicker("Квитанции · выставлено ${state.issued.size}, оплачено без квитанции ${state.paidNoReceipt.size}, без квитанции и оплаты ${state.waiting.size}")
            PoolField(state.query, vm::onQuery, "Поиск по фамилии или № ребёнка", modifier = Modifier.fillMaxWidth())
            // Loading and error states replace the list only while items is empty, so a failed
            // refresh with earlier data still shows the rows. An empty shown list gives the empty
            // state.
            when {
                state.loading && state.items.isEmpty() -> Loading()
                state.error != null && state.items.isEmpty() ->
                    ErrorState(title = "Не удалось загрузить квитанции", text = state.error, onRetry = vm::refresh)
                state.shown.isEmpty() -> EmptyState(title = "Квитанций нет")
                else -> state.shown.forEach { row ->
                    ReceiptRow(row, !state.busy, { vm.issueOne(row) }, { amountFor = row }, { vm.openReceipt(row) })
                }
            }
            Spacer(Modifier.height(36.dp))
        }
        PoolToastHost(message = state.message, onShown = vm::clearMessage)
    }

    amountFor?.let { row ->
        var text by remember(row.athleteId) { mutableStateOf(row.amount.orEmpty()) }
        // The input is filtered to digits, so parsing fails only on an empty field or a number
        // beyond Int range. The draft is keyed by athleteId, so opening another row starts from
        // that row's amount.
        val amount = text.trim().toIntOrNull()
        PoolDialog("Сумма в квитанции", { amountFor = null }, {
            PoolButton("Отмена", { amountFor = null }, PoolButtonVariant.Secondary)
            // Enabled only when amount parsed to a non-negative value, which is the only case
            // where amount!! is reached.
            PoolButton("Поставить", { vm.setAmount(row, amount!!); amountFor = null }, enabled = amount != null && amount >= 0)
        }) {
            KidNameText(row.fullName, row.accountNo)
            // Non-digits are stripped as typed, e.g. "1 500" becomes "1500".
            PoolField(text, { text = it.filter(Char::isDigit) }, "Сумма, ₽", modifier = Modifier.fillMaxWidth())
        }
    }
    // The dialog returns a value that is passed with the request to approveDispute, then the
    // dialog is closed.
    agreeing?.let { request ->
        DisputeAgreeDialog(request, { a -> vm.approveDispute(request, a); agreeing = null }, { agreeing = null })
    }
    rejecting?.let { request ->
        var note by remember(request.id) { mutableStateOf("") }
        // The note is keyed by request id, so each dispute starts with an empty reply.
        PoolDialog("Отклонить оспаривание?", { rejecting = null }, {
            PoolButton("Отмена", { rejecting = null }, PoolButtonVariant.Secondary)
            // Rejecting does not require a note, so an empty reply can be sent.
            PoolButton("Отклонить", { vm.rejectDispute(request, note); rejecting = null }, destructive = true)
        }) {
            PoolField(note, { note = it }, "Ответ клиенту", modifier = Modifier.fillMaxWidth())
        }
    }
    state.viewing?.let { FileViewer(it, vm::closeFile) }
}

/**
 * A non-null id marks an issued receipt: the issue button becomes resend and the PDF button
 * appears.
 */
@Composable
private fun ReceiptRow(row: MoneyReceipt, enabled: Boolean, onIssue: () -> Unit, onAmount: () -> Unit, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        KidNameText(row.fullName, row.accountNo)
        // Parts are joined with " · " and null parts are skipped. paid shows only above zero and
        // is truncated to whole rubles, e.g. 1500.7 becomes "оплачено 1500 ₽".
        Text(
            listOfNotNull(
                row.groupName,
                row.amount?.let { "в квитанции $it ₽" },
                "оплачено ${row.paid.toLong()} ₽".takeIf { row.paid > 0.0 },
                "до начала занятий".takeIf { row.isBeforeStart },
            ).joinToString(" · "),
            color = neutral700, fontSize = 13.sp,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PoolButton(if (row.id != null) "Отправить ещё раз" else "Выставить", onIssue, PoolButtonVariant.Secondary, enabled = enabled)
            PoolButton("Сумма", onAmount, PoolButtonVariant.Ghost, enabled = enabled)
            // The PDF button ignores busy and stays enabled during requests.
            if (row.id != null) PoolButton("PDF", onOpen, PoolButtonVariant.Ghost)
        }
    }
}
