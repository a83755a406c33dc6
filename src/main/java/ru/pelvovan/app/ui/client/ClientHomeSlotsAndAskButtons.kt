/*
 * Composable pair of compact buttons for an inbox item. The first, in the caller's variant, runs
 * ClientHomeSlotsAction to set the athlete in slotsFor and load slots. The second, Ghost-style,
 * runs ClientHomeAskPrefillAction to fill the askPrefill state.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.Athlete

internal class ClientHomeSlotsAndAskButtons(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
    private val variant: PoolButtonVariant,
    private val slotsFor: MutableState<Athlete?>,
    private val askPrefill: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: RowScope): Unit = with(scope) {
        val slotsAction: () -> Unit = remember(item, viewModel) {
            ClientHomeSlotsAction(item, viewModel, slotsFor)
        }
        PoolButton(text = "Куда можно прийти", onClick = slotsAction, variant = variant, compact = true)
        // Keyed on item only, because this action is built without the view model, while the slots
        // action above is keyed on both.
        val askAction: () -> Unit = remember(item) {
            ClientHomeAskPrefillAction(item, askPrefill)
        }
        PoolButton(
            text = "Написать администратору",
            onClick = askAction,
            variant = PoolButtonVariant.Ghost,
            compact = true,
        )
    }
}
