/*
 * Zero-argument callback that forwards straight to the view model's forgetLostMarks.
 */
package ru.pelvovan.app.ui.coach

internal class ForgetLostMarksAction(private val viewModel: CoachViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.forgetLostMarks()
    }
}
