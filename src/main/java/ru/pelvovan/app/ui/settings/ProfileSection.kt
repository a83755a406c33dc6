package ru.pelvovan.app.ui.settings

import androidx.compose.runtime.Composable
import ru.pelvovan.app.Section
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_user_circle

/**
 * «Профиль» — раздел каждой роли. После смены роли возвращает на домашний экран (уже новой роли);
 * выход ведёт на вход сам: приложение следит за сессией.
 */
@Composable
fun profileSection(onPasswordSet: () -> Unit): Section = Section("Профиль", Res.drawable.ic_user_circle) { back ->
    SettingsScreen(
        poolViewModel { SettingsViewModel(it.api, it.session, it.marks) },
        onRoleSwitched = back,
        onLoggedOut = {},
        onBack = back,
        onPasswordSet = onPasswordSet,
    )
}
