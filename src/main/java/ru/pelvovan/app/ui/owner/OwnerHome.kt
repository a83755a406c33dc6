/*
 * Builds the owner's home tiles and the staff screen. The tile list puts Analytics first, then the
 * administrator tiles except the one titled "Сводка", then Shifts, Finance and Staff. The shifts
 * and finance view models are obtained while the list itself is composed, so each tile's onOpen
 * can refresh them before their screen appears. The analytics and staff view models are obtained
 * only inside their screens. OwnerStaffScreen swaps its list for a card or a new-employee form
 * through local state rather than through navigation.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.Section
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_calendar
import ru.pelvovan.app.resources.ic_chart_bar
import ru.pelvovan.app.resources.ic_insights
import ru.pelvovan.app.resources.ic_receipt
import ru.pelvovan.app.resources.ic_users
import ru.pelvovan.app.ui.admin.adminSections

/**
 * Плитки владельца: «Аналитика» (на месте «Сводки» администратора), «Смены», «Финансы», «Персонал».
 * Остальные плитки администратора (adminSections() из ui/admin) стоят между ними.
 */
@Composable
fun ownerSections(): List<Section> = listOf(
    Section("Аналитика", Res.drawable.ic_insights) { back ->
        OwnerAnalyticsScreen(poolViewModel { OwnerAnalyticsViewModel(it.api) }, back)
    },
) + adminSections().filter { it.title != "Сводка" } + listOf(
    poolViewModel { OwnerShiftsViewModel(it.api) }.let { shifts ->
        Section("Смены", Res.drawable.ic_calendar, onOpen = shifts::refresh) { back -> OwnerShiftsScreen(shifts, back) }
    },
    poolViewModel { OwnerFinanceViewModel(it.api) }.let { finance ->
        Section("Финансы", Res.drawable.ic_chart_bar, onOpen = { finance.clearMessage(); finance.refresh() }) { back ->
            OwnerFinanceScreen(finance, back)
        }
    },
    Section("Персонал", Res.drawable.ic_users) { back ->
        OwnerStaffScreen(poolViewModel { OwnerViewModel(it.api) }, back)
    },
)

/** «Персонал»: список сотрудников, карточка сотрудника и «+ Тренер» / «+ Администратор». */
@Composable
fun OwnerStaffScreen(viewModel: OwnerViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The selected employee. While it is non-null, that employee's card replaces the list, until
    // the card's back action resets it.
    var opened by remember { mutableStateOf<StaffMember?>(null) }
    // Role key of the form being filled: "coach" or "admin", set by the buttons below. Null shows
    // the list.
    var adding by remember { mutableStateOf<String?>(null) }
    // The early return skips the list entirely. opened is checked before adding, so the card wins
    // if both were ever set.
    opened?.let { return OwnerStaffCardScreen(viewModel, it) { opened = null } }
    adding?.let { return OwnerNewStaffScreen(viewModel, it) { adding = null } }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            ScreenHeader(title = "Персонал", subtitle = state.summary?.let(::staffCountText), onBack = onBack)
            Row(Modifier.padding(horizontal = poolScreenPadding), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PoolButton("+ Тренер", { adding = "coach" }, variant = PoolButtonVariant.Secondary)
                PoolButton("+ Администратор", { adding = "admin" }, variant = PoolButtonVariant.Secondary)
            }
            (state.error ?: state.message)?.let {
                // An error takes precedence over a success message and is drawn in magenta. A
                // message on its own is drawn in cyan.
                Text(it, Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp),
                    color = if (state.error != null) magenta700 else cyan700, fontSize = 14.sp)
            }
        }
        // The spinner shows only while nothing is listed yet, so a reload keeps the current rows
        // on screen.
        if (state.loading && state.staff.isEmpty()) item { Loading() }
        // Rows are keyed by employee id. Each row gets the summary coach entry whose coachId
        // matches, or null when there is none.
        items(state.staff, key = { it.id }) { member ->
            OwnerStaffRow(member, state.summary?.coaches?.firstOrNull { it.coachId == member.id }) { opened = member }
        }
    }
}
