/*
 * Packages a ClientViewModel as a plain (GuardianAsked) -> Unit function, usable wherever that
 * callback type is expected.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianAsked

/** Ссылка на метод [ClientViewModel.cancelGuardianAsk]. */
internal class CancelGuardianAskRef(private val viewModel: ClientViewModel) : (GuardianAsked) -> Unit {
    override fun invoke(ask: GuardianAsked) = viewModel.cancelGuardianAsk(ask)
}
