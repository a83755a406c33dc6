/*
 * Wraps a ClientViewModel as a (GuardianAsked) -> Unit callback that hands each ask to
 * renewGuardianAsk.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianAsked

internal class RenewGuardianAskRef(private val viewModel: ClientViewModel) : (GuardianAsked) -> Unit {
    override fun invoke(ask: GuardianAsked) = viewModel.renewGuardianAsk(ask)
}
