/*
 * Packages a ClientViewModel as a (GuardianInvite) -> Unit callback, and each invocation passes
 * the invite straight through unchanged.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianInvite

/** Ссылка на метод [ClientViewModel.cancelGuardianInvite]. */
internal class CancelGuardianInviteRef(private val viewModel: ClientViewModel) : (GuardianInvite) -> Unit {
    override fun invoke(inv: GuardianInvite) = viewModel.cancelGuardianInvite(inv)
}
