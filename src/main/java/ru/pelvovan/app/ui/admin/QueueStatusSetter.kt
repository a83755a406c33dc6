/*
 * Passes the chosen queue status string unchanged to setQueueStatus.
 */
package ru.pelvovan.app.ui.admin

internal class QueueStatusSetter(private val viewModel: AdminViewModel) : (String) -> Unit {

    override fun invoke(status: String) = viewModel.setQueueStatus(status)

}
