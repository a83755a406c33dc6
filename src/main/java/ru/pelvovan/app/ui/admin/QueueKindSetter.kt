/*
 * Passes the selected queue kind string unchanged to setQueueKind.
 */
package ru.pelvovan.app.ui.admin

internal class QueueKindSetter(private val viewModel: AdminViewModel) : (String) -> Unit {

    override fun invoke(kind: String) = viewModel.setQueueKind(kind)

}
