/*
 * Callback that retries media through the view model and passes only the target's jobKey.
 */
package ru.pelvovan.app.ui.coach

internal class RetryMediaAction(
    private val viewModel: CoachViewModel,
    private val target: MediaTarget,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryMedia(target.jobKey)
    }
}
