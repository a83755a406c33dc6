/*
 * Wraps the view model's refresh call as a no-argument click handler.
 */
package ru.pelvovan.app.ui.admin

internal class RefreshAction(private val viewModel: AdminViewModel) : () -> Unit {

    override fun invoke() = viewModel.refresh()

}
