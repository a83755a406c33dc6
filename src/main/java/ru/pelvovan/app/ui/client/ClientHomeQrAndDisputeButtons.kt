/*
 * Composable buttons for a receipt item: a QR button that is always shown in the caller's variant,
 * and a Ghost-style dispute button added only while the item is not disputed. Both click handlers
 * are remembered actions that write the item's athlete and receipt into the shared qrFor and
 * disputeFor states.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptItem

internal class ClientHomeQrAndDisputeButtons(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
    private val variant: PoolButtonVariant,
    private val qrFor: MutableState<Pair<Athlete, ReceiptItem>?>,
    private val disputeFor: MutableState<Pair<Athlete, ReceiptItem>?>,
) {
    @Composable
    operator fun invoke(scope: RowScope): Unit = with(scope) {
        val qrAction: () -> Unit = remember(item, viewModel) {
            ClientHomeQrFetchAction(item, viewModel, qrFor)
        }
        PoolButton(text = "Показать QR", onClick = qrAction, variant = variant, compact = true)
        // Once item.disputed is true, the dispute button leaves composition, so the row holds only
        // the QR button.
        if (!item.disputed) {
            val disputeAction: () -> Unit = remember(item) {
                ClientHomeDisputeAction(item, disputeFor)
            }
            PoolButton(
                text = "Оспорить",
                onClick = disputeAction,
                variant = PoolButtonVariant.Ghost,
                compact = true,
            )
        }
    }
}
