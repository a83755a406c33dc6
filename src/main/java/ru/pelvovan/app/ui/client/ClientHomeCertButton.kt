/*
 * Composable button for an inbox item that picks its upload label from the item kind and passes a
 * remembered ClientHomeCertAction, built with the two shared cert states, to PoolButton as its
 * click handler.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.Athlete

internal class ClientHomeCertButton(
    private val item: InboxItem,
    private val variant: PoolButtonVariant,
    private val certKind: MutableState<CertKind?>,
    private val certFor: MutableState<Athlete?>,
) {
    @Composable
    operator fun invoke(scope: RowScope): Unit = with(scope) {
        // Only CertMissing gets the first label; every other kind gets the second.
        val label = if (item.kind == InboxKind.CertMissing) "Загрузить справку"
        else "Загрузить новую"
        // Keyed on item alone, so one action instance is reused across recompositions until the
        // item changes.
        val action: () -> Unit = remember(item) {
            ClientHomeCertAction(item, certKind, certFor)
        }
        PoolButton(text = label, onClick = action, variant = variant, compact = true)
    }
}
