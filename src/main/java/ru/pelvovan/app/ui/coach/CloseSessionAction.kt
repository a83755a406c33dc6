/*
 * Zero-argument callback that forwards straight to the view model's closeSession.
 */
package ru.pelvovan.app.ui.coach

internal class CloseSessionAction(private val viewModel: CoachViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeSession()
    }
}
