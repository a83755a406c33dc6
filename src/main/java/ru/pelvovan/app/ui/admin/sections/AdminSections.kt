package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.ui.admin.AdminViewModel

/** Маршрутизация раздела в готовый экран. */
@Composable
fun AdminSectionScreen(
    section: AdminSection,
    viewModel: AdminViewModel,
    onBack: () -> Unit,
) {
    // This when lists every section with no else branch, so a new AdminSection constant will not
    // compile until it is routed here. News, Register and Sauna screens take only onBack and do
    // not receive the view model.
    when (section) {
        AdminSection.Money -> AdminMoneyScreen(viewModel, onBack)
        AdminSection.Receipts -> AdminReceiptsScreen(viewModel, onBack)
        AdminSection.Sessions -> AdminSessionsScreen(viewModel, onBack)
        AdminSection.Schedule -> PoolScheduleScreen(viewModel, onBack)
        AdminSection.Questions -> AdminQuestionsScreen(viewModel, onBack)
        AdminSection.Notifications -> StaffNotificationsScreen(viewModel, onBack)
        AdminSection.Attention -> AdminAttentionScreen(viewModel, onBack)
        AdminSection.Events -> AdminEventsScreen(viewModel, onBack)
        AdminSection.Hall -> AdminHallScreen(viewModel, onBack)
        AdminSection.News -> BlogScreen(onBack)
        AdminSection.Register -> AdminRegisterScreen(onBack)
        AdminSection.SickRestorations -> SickRestorationsScreen(viewModel, onBack)
        AdminSection.Journal -> AdminJournalScreen(viewModel, onBack)
        AdminSection.ShootConsent -> AdminConsentScreen(viewModel, onBack)
        AdminSection.PoolSettings -> PoolSettingsScreen(viewModel, onBack)
        AdminSection.Sauna -> SaunaScreen(onBack)
    }
}

/**
 * Placeholder for a section with no screen of its own. It keeps the header with onBack so the user
 * can still leave a screen that shows only the empty state.
 */
@Composable
fun SectionStub(title: String, onBack: () -> Unit) {
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        ScreenHeader(title = title, onBack = onBack)
        EmptyState(
            title = "Раздел в работе",
            subtitle = "Пока он есть только в кабинете на сайте.",
        )
    }
}
