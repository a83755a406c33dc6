/*
 * Forwards a no-argument click to the view model's openArchive call.
 */
package ru.pelvovan.app.ui.admin

internal class OpenArchiveAction(private val viewModel: AdminViewModel) : () -> Unit {

    override fun invoke() = viewModel.openArchive()

}
