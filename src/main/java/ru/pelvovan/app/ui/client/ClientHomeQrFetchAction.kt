/*
 * Click handler that stores the item's athlete and receipt in qrFor and then, if the receipt has a
 * QR attachment id, asks the view model to open that file; a missing athlete or receipt stops it
 * early.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptItem

internal class ClientHomeQrFetchAction(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
    private val qrFor: MutableState<Pair<Athlete, ReceiptItem>?>,
) : () -> Unit {
    override fun invoke() {
        val athlete = item.athlete ?: return
        val receipt = item.receipt ?: return
        qrFor.value = athlete to receipt
        receipt.qrAttachmentId?.let { viewModel.openFile(it, "QR для оплаты") }
    }
}
