/*
 * Callback that asks the view model to open media sending for the captured target.
 */
package ru.pelvovan.app.ui.coach

internal class OpenMediaSendAction(
    private val viewModel: CoachViewModel,
    private val target: MediaTarget,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMediaSend(target)
    }
}
