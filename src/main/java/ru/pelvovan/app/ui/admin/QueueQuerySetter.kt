/*
 * Passes each queue query string unchanged to the view model's setQueueQuery.
 */
package ru.pelvovan.app.ui.admin

internal class QueueQuerySetter(private val viewModel: AdminViewModel) : (String) -> Unit {

    override fun invoke(query: String) = viewModel.setQueueQuery(query)

}
