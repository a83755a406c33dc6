/*
 * Wraps a ClientViewModel as a (GuardianInvite) -> Unit callback that sends each invite to
 * reinviteGuardian.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianInvite

internal class ReinviteGuardianRef(private val viewModel: ClientViewModel) : (GuardianInvite) -> Unit {
    override fun invoke(invite: GuardianInvite) = viewModel.reinviteGuardian(invite)
}
