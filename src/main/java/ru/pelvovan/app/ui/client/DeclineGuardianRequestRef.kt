/*
 * Turns a ClientViewModel into a (GuardianAccessRequest) -> Unit callback whose every call goes to
 * declineGuardianRequest.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianAccessRequest

internal class DeclineGuardianRequestRef(private val viewModel: ClientViewModel) : (GuardianAccessRequest) -> Unit {
    override fun invoke(request: GuardianAccessRequest) = viewModel.declineGuardianRequest(request)
}
