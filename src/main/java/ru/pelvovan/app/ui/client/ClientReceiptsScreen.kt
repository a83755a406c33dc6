/*
 * Lists each child's receipts from the shared ClientViewModel state and drives two dialogs held in
 * local remembered state. Showing a QR stores the receipt in qrFor and asks the view model to open
 * its attachment; the dialog then renders state.viewing and closes the file on dismiss. Disputing
 * stores the child and receipt pair, and its dialog sends the typed text through disputeReceipt.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptItem

/** Квитанции по детям: QR для оплаты и спор. */
@Composable
fun ClientReceiptsScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Local UI state only: it records which receipt's QR dialog is open. It survives recomposition
    // but not leaving the screen.
    var qrFor by remember { mutableStateOf<ReceiptItem?>(null) }
    // The child is kept together with the receipt because disputeReceipt takes both.
    var disputeFor by remember { mutableStateOf<Pair<Athlete, ReceiptItem>?>(null) }
    LazyColumn(Modifier.fillMaxWidth()) {
        item { Column(Modifier.padding(horizontal = poolScreenPadding)) { ScreenHeader("Квитанции", onBack = onBack) } }
        item { ScreenError(state.error) }
        state.notice?.let { n -> item { Column(Modifier.padding(horizontal = poolScreenPadding)) { NoteText(n, ink) } } }
        state.athletes.forEach { a ->
            val receipts = state.infoOf(a).receipts.items
            // A child without receipts gets neither a heading nor rows, so that child is skipped
            // entirely.
            if (receipts.isNotEmpty()) item { SectionKicker(a.fullName, modifier = Modifier.padding(horizontal = poolScreenPadding)) }
            receipts.forEach { r ->
                item(key = "r-${a.id}-${r.id}") {
                    Column(Modifier.fillMaxWidth().poolBlock()) {
                        Text("${r.period} · ${money(r.amount)}", color = ink, fontSize = 15.sp)
                        // Paid takes precedence over disputed: a paid receipt reads as paid even
                        // if it was disputed.
                        NoteText(if (r.paidAt != null) "оплачена" else if (r.disputed) "оспорена, ждёт ответа" else "не оплачена")
                        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // QR is offered only for an unpaid receipt that has a QR attachment
                            // id.
                            r.qrAttachmentId?.takeIf { r.paidAt == null }?.let { id ->
                                PoolButton(text = "Показать QR", onClick = { qrFor = r; viewModel.openFile(id, "QR для оплаты") }, variant = PoolButtonVariant.Secondary, compact = true)
                            }
                            // Once a receipt is disputed the button disappears, so it can be
                            // disputed from here only once.
                            if (!r.disputed) {
                                PoolButton(text = "Оспорить", onClick = { disputeFor = a to r }, variant = PoolButtonVariant.Ghost, compact = true)
                            }
                        }
                    }
                }
            }
        }
        item(content = receiptsSpacerItem)
    }
    // This screen shows state.viewing only inside this dialog, so both closing paths also call
    // closeFile to clear the opened file.
    qrFor?.let { r ->
        PoolDialog(title = "QR для оплаты", onDismiss = { qrFor = null; viewModel.closeFile() }, actions = {
            PoolButton(text = "Готово", onClick = { qrFor = null; viewModel.closeFile() })
        }) {
            // The amount text is parsed and truncated to whole units: 1500.75 gives 1500. Null or
            // unparsable text gives 0.
            QrBody(state.viewing, r.amount?.toDoubleOrNull()?.toLong() ?: 0L, "QR по этой квитанции ещё не выставлен", "Наведите банковское приложение: сумма и назначение подставятся сами.")
        }
    }
    // The text state is remembered inside this branch, so it leaves composition when disputeFor is
    // cleared. Each new dispute therefore starts empty, and Send stays disabled while the text is
    // blank.
    disputeFor?.let { (a, r) ->
        var text by remember { mutableStateOf("") }
        PoolDialog(title = "Оспорить квитанцию", onDismiss = { disputeFor = null }, actions = {
            PoolButton(text = "Отмена", onClick = { disputeFor = null }, variant = PoolButtonVariant.Secondary)
            PoolButton(text = "Отправить", onClick = { viewModel.disputeReceipt(a, r, text); disputeFor = null }, enabled = text.isNotBlank())
        }) {
            DialogText("${a.firstName} · ${r.period}", neutral700)
            PoolField(value = text, onValueChange = { text = it }, label = "Что не так")
        }
    }
}
