/*
 * The pool settings section. PoolSettingsScreen owns a PoolSettingsViewModel, loads it once, and
 * shows either the list of pages or one open page in its place. The open page and the
 * announcements flag are kept with rememberSaveable, so they survive recreation. The view model
 * can open a page from outside, updates the admin's count of profiles waiting for review, and
 * feeds the toast. SettingsPageColumn is the frame that pages use: header, scrolling content and a
 * back action that asks before discarding unsaved edits.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.admin.AdminViewModel

/** «Настройки бассейна»: список страниц; открытая страница занимает экран. */
@Composable
fun PoolSettingsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // The view model is built from the api of poolViewModel's argument.
    val vm = poolViewModel { PoolSettingsViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()
    // null means the list of pages is shown.
    var page by rememberSaveable { mutableStateOf<SettingsPage?>(null) }
    // Checked first in the when below, so announcements cover any open page.
    var announcements by rememberSaveable { mutableStateOf(false) }
    // Unit key: loads once, on first composition.
    LaunchedEffect(Unit) { vm.load() }
    // A page asked for from outside (search) opens once.
    LaunchedEffect(state.opened) { state.opened?.let { page = it; vm.pageOpened() } }
    // The admin's tile badge follows the count of profiles waiting for review.
    LaunchedEffect(state.loaded?.pendingProfiles) { state.loaded?.let { viewModel.notePendingProfiles(it.pendingProfiles) } }
    val loaded = state.loaded
    // Clears the error before returning to the list, so one page's failure does not show on the
    // next.
    val close = { vm.clearError(); page = null }

    Box(Modifier.fillMaxSize()) {
        when {
            announcements -> PoolAnnouncementsPage(onBack = { announcements = false })
            // Prices, coaches and closures open without loaded settings. The pages below need
            // loaded, and until it arrives the list with its loading or error state is shown
            // instead.
            page == SettingsPage.Prices -> PoolPricesPage(state, vm, close)
            page == SettingsPage.Coaches -> PoolCoachesPage(state, vm, close)
            page == SettingsPage.Closures -> PoolClosuresPage(state, vm, close)
            // The inner else covers the three pages already matched above, so it draws nothing.
            page != null && loaded != null -> when (page) {
                SettingsPage.Info -> PoolInfoPage(loaded, state, vm, close)
                SettingsPage.Timeline -> PoolTimelinePage(loaded, state, vm, close)
                SettingsPage.Rules -> PoolRulesPage(loaded, state, vm, close)
                SettingsPage.Checklist -> PoolChecklistPage(loaded, state, vm, close)
                SettingsPage.Directions -> PoolDirectionsPage(loaded, state, vm, close)
                else -> Unit
            }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // Only the list installs this handler. Open pages install their own through
                // SettingsPageColumn.
                PoolBackHandler(onBack = onBack)
                ScreenHeader("Настройки бассейна", "что видят родители на сайте и в приложении", onBack)
                when {
                    // The error screen needs both no loaded settings and a load error. A later
                    // load error does not hide a list that has already loaded.
                    loaded == null && state.loadError != null ->
                        ErrorState("Настройки не загрузились", state.loadError, onRetry = vm::load)
                    loaded == null -> Loading()
                    else -> Column(Modifier.padding(horizontal = poolScreenPadding)) {
                        // One button per SettingsPage entry, in enum order. Coaches with 3 pending
                        // profiles reads "… · на проверке: 3".
                        SettingsPage.entries.forEach { p ->
                            val waiting = if (p == SettingsPage.Coaches && loaded.pendingProfiles > 0) " · на проверке: ${loaded.pendingProfiles}" else ""
                            // Clears any previous error before the page opens.
                            PoolButton(p.title + waiting, { vm.clearError(); page = p }, PoolButtonVariant.Secondary, fullWidth = true, modifier = Modifier.padding(bottom = 8.dp))
                        }
                        PoolButton("Объявления на сайте", { announcements = true }, PoolButtonVariant.Secondary, fullWidth = true)
                    }
                }
                Spacer(Modifier.height(96.dp))
            }
        }
        // Sits outside the when, so the toast shows over the list, any page or announcements.
        PoolToastHost(message = state.info, onShown = vm::clearMessage)
    }
}

/**
 * Страница настроек: шапка со «Назад», содержимое с прокруткой. С несохранёнными правками
 * «Назад» сперва спрашивает.
 */
@Composable
fun SettingsPageColumn(
    title: String = "",
    updated: String? = null,
    dirty: Boolean = false,
    onClose: () -> Unit,
    padded: Boolean = true,
    page: String? = null,
    back: String? = null,
    saveEnabled: Boolean? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Plain remember: after recreation the confirmation dialog is closed again.
    var leaving by remember { mutableStateOf(false) }
    // saveEnabled, when given, overrides dirty. For example, saveEnabled = false with dirty = true
    // closes without asking.
    val unsaved = saveEnabled ?: dirty
    // The header arrow and system back both go through this check.
    val close = { if (unsaved) leaving = true else onClose() }
    PoolBackHandler(onBack = close)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // page, when given, replaces title in the header.
        ScreenHeader(page ?: title, updated, onBack = close, kicker = back)
        Column(if (padded) Modifier.padding(horizontal = poolScreenPadding) else Modifier, content = content)
        Spacer(Modifier.height(96.dp))
    }
    // «Остаться» and dismissing only hide the dialog. «Уйти» hides it and then calls onClose.
    if (leaving) {
        PoolDialog(
            "Уйти без сохранения?",
            onDismiss = { leaving = false },
            actions = {
                PoolButton("Остаться", { leaving = false }, PoolButtonVariant.Secondary)
                PoolButton("Уйти", { leaving = false; onClose() }, destructive = true)
            },
            content = `ComposableSingletons$PoolSettingsScreenKt`.leaveDialogBody,
        )
    }
}
