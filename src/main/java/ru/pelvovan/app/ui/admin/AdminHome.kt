package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import ru.pelvovan.app.Section
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_insights
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_people
import ru.pelvovan.app.resources.ic_tray
import ru.pelvovan.app.resources.ic_users
import ru.pelvovan.app.ui.admin.sections.adminSectionTiles

/**
 * Плитки администратора: «Сводка», «Клиенты», «Группы», «Входящие», «Кому напомнить».
 * За ними — плитки AdminSection (экран AdminSectionScreen).
 */
@Composable
fun adminSections(): List<Section> {
    val vm = poolViewModel { AdminViewModel(it.api) }
    val state by vm.state.collectAsState()
    return (listOf(
        Section("Сводка", Res.drawable.ic_insights) { back -> AdminSummaryScreen(vm, back) },
        Section("Клиенты", Res.drawable.ic_users) { back -> AdminClientsScreen(vm, back) },
        Section("Группы", Res.drawable.ic_people) { back -> AdminGroupsScreen(vm, back) },
        Section("Входящие", Res.drawable.ic_tray, badge = state.requests.size + state.pending.size) { back ->
            AdminCertificatesScreen(vm, back)
        },
        Section("Кому напомнить", Res.drawable.ic_megaphone, content = { back -> MissingScreen(null, back) }),
    // Открытый раздел начинает без сообщений прежнего.
    ) + adminSectionTiles(vm)).map { s -> Section(s.title, s.icon, s.badge, { vm.clearNotes(); s.onOpen?.invoke() }, s.backTo, s.content) }
}
