/*
 * Click handler that opens a dispute by writing the item's athlete and receipt as a pair into the
 * shared disputeFor state; if either is null, the state is left unchanged.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptItem

internal class ClientHomeDisputeAction(
    private val item: InboxItem,
    private val disputeFor: MutableState<Pair<Athlete, ReceiptItem>?>,
) : () -> Unit {
    override fun invoke() {
        val athlete = item.athlete ?: return
        val receipt = item.receipt ?: return
        disputeFor.value = athlete to receipt
    }
}
