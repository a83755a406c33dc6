/*
 * Wraps a ClientViewModel as a (GuardianAccessRequest) -> Unit callback that passes each request
 * to approveGuardianRequest.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianAccessRequest

internal class ApproveGuardianRequestRef(private val viewModel: ClientViewModel) : (GuardianAccessRequest) -> Unit {
    override fun invoke(request: GuardianAccessRequest) = viewModel.approveGuardianRequest(request)
}
