/*
 * Click handler that sets the item's athlete as the slotsFor target, then asks the view model to
 * load makeup slots for that athlete's id.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Athlete

internal class ClientHomeSlotsAction(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
    private val slotsFor: MutableState<Athlete?>,
) : () -> Unit {
    override fun invoke() {
        val athlete = item.athlete ?: return
        slotsFor.value = athlete
        viewModel.loadMakeupSlots(athlete.id)
    }
}
