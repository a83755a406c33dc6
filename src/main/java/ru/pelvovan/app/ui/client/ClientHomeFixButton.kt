/*
 * Composable compact button with a fixed label whose click runs ClientHomeFixAction for the given
 * item and view model.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant

internal class ClientHomeFixButton(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
    private val variant: PoolButtonVariant,
) {
    @Composable
    operator fun invoke(scope: RowScope): Unit = with(scope) {
        // Keyed on both item and view model, so a new action is built when either changes and the
        // same instance is reused otherwise.
        val action: () -> Unit = remember(item, viewModel) {
            ClientHomeFixAction(item, viewModel)
        }
        PoolButton(
            text = "Исправить и отправить",
            onClick = action,
            variant = variant,
            compact = true,
        )
    }
}
