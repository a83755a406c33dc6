package ru.pelvovan.app.ui.admin.sections

/** «Выделить неделю»: ссылка на [PoolWeekViewModel.toggleWholeWeek] для окна дорожек. */
internal fun toggleWholeWeekAction(viewModel: PoolWeekViewModel): () -> Unit = viewModel::toggleWholeWeek
