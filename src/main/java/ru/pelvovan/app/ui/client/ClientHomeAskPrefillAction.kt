/*
 * Click handler that sets the shared askPrefill state to text built by makeupAskPrefill from the
 * item's athlete.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState

internal class ClientHomeAskPrefillAction(
    private val item: InboxItem,
    private val askPrefill: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        askPrefill.value = makeupAskPrefill(item.athlete)
    }
}
