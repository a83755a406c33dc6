/*
 * Builds the administrator home-screen tiles from AdminSection and routes each tile to its screen.
 * adminSectionTiles walks every enum entry and picks an icon, an optional open action and a badge
 * for each one. It then wraps AdminSectionScreen as the tile content and passes the back callback
 * through. Most screens share one AdminViewModel, while the open actions for Journal and Schedule
 * reload view models obtained through poolViewModel. SectionStub is a placeholder screen with a
 * header and an empty-state notice.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.Section
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_calendar
import ru.pelvovan.app.resources.ic_calendar_blank
import ru.pelvovan.app.resources.ic_camera
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_check_circle
import ru.pelvovan.app.resources.ic_doc
import ru.pelvovan.app.resources.ic_file_text
import ru.pelvovan.app.resources.ic_medal
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_notebook
import ru.pelvovan.app.resources.ic_paper_plane_right
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.resources.ic_receipt
import ru.pelvovan.app.resources.ic_swimming_pool
import ru.pelvovan.app.resources.ic_arrows_left_right
import ru.pelvovan.app.resources.ic_users
import ru.pelvovan.app.ui.admin.AdminViewModel

/** Плитки разделов [AdminSection] для домашнего экрана администратора и владельца. */
@Composable
fun adminSectionTiles(viewModel: AdminViewModel): List<Section> = AdminSection.entries.map { section ->
    val icon = when (section) {
        // The when is exhaustive with no else, so a new AdminSection entry will not compile until
        // it gets an icon here and a branch in AdminSectionScreen.
        AdminSection.Money -> Res.drawable.ic_receipt
        AdminSection.Receipts -> Res.drawable.ic_file_text
        AdminSection.Sessions -> Res.drawable.ic_calendar
        AdminSection.Schedule -> Res.drawable.ic_arrows_left_right
        AdminSection.Questions -> Res.drawable.ic_chat_circle
        AdminSection.Notifications -> Res.drawable.ic_paper_plane_right
        AdminSection.Attention -> Res.drawable.ic_phone
        AdminSection.Events -> Res.drawable.ic_calendar_blank
        AdminSection.Hall -> Res.drawable.ic_medal
        AdminSection.News -> Res.drawable.ic_megaphone
        AdminSection.Register -> Res.drawable.ic_doc
        AdminSection.SickRestorations -> Res.drawable.ic_check_circle
        AdminSection.Journal -> Res.drawable.ic_notebook
        AdminSection.ShootConsent -> Res.drawable.ic_camera
        AdminSection.PoolSettings -> Res.drawable.ic_swimming_pool
        AdminSection.Sauna -> Res.drawable.ic_users
    }
    // Разделы, которые меняют другие, при открытии перечитываются.
    val onOpen = when (section) {
        // Each branch yields a bound method reference, so the receiver is resolved now during
        // composition and only the call is deferred to tile opening; sections without such a step
        // get null.
        AdminSection.Journal -> poolViewModel { JournalViewModel(it.api) }::refresh
        AdminSection.Schedule -> poolViewModel { PoolScheduleViewModel(it.api) }::load
        // SickRestorations reloads through the shared AdminViewModel instead of a separate one.
        AdminSection.SickRestorations -> viewModel::refresh
        AdminSection.Notifications -> viewModel::notificationsSeen
        else -> null
    }
    // Непрочитанное — на плитке «Уведомлений»; открытая лента помечает его прочитанным.
    val badge = if (section == AdminSection.Notifications) viewModel.state.collectAsState().value.unreadCount else 0
    // Badge state is collected only for the Notifications tile, and every other tile passes 0. The
    // content lambda receives the back callback from Section and forwards it as onBack.
    Section(section.title, icon, badge, onOpen = onOpen, content = { back -> AdminSectionScreen(section, viewModel, back) })
}

/** Маршрутизация раздела в готовый экран. */
@Composable
fun AdminSectionScreen(
    section: AdminSection,
    viewModel: AdminViewModel,
    onBack: () -> Unit,
) {
    // Every branch forwards onBack unchanged; News, Register and Sauna take only onBack and
    // receive no AdminViewModel.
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
 * Shows a header with the given title and back action over a fixed notice that the section is so
 * far available only in the web account, padded by poolScreenPadding.
 */
@Composable
fun SectionStub(title: String, onBack: () -> Unit) {
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        ScreenHeader(title = title, onBack = onBack)
        EmptyState(
            title = "Раздел в работе",
            text = "Пока он есть только в кабинете на сайте.",
        )
    }
}
