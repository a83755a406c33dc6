/*
 * Click handler that passes the item's athlete id to viewModel.openFix and does nothing when the
 * athlete is null.
 */
package ru.pelvovan.app.ui.client

internal class ClientHomeFixAction(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
) : () -> Unit {
    override fun invoke() {
        val athlete = item.athlete ?: return
        viewModel.openFix(athlete.id)
    }
}
