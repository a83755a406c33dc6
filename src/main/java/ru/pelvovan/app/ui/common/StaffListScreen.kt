/*
 * Shows the staff contact list: a view model built from the shared pool's api loads staff members
 * once on entry, and its items and error decide what the lazy list renders. While items are null
 * the list shows a loader, or an error with a forced retry. An empty list shows a placeholder.
 * Otherwise members are sorted and drawn as rows with a meta line and a call button.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.AvatarInitial
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolEmpty
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone

/**
 * Keeps only known role codes and drops the rest, in input order; if nothing matches, including an
 * empty list, the result is "без роли". Example: ["coach", "x", "admin"] gives "тренер,
 * администратор".
 */
private fun rolesTitle(roles: List<String>): String {
    val map = mapOf(
        "admin" to "администратор",
        "accountant" to "бухгалтерия",
        "support" to "техподдержка",
        "editor" to "редактор блога",
        "coach" to "тренер",
        "owner" to "владелец",
    )
    return roles.mapNotNull { map[it] }.joinToString(", ").ifBlank { "без роли" }
}

/** Экран «Тренеры» — контакты штата (телефон, роль, группы). */
@Composable
fun StaffListScreen(onBack: () -> Unit) {
    val pool = LocalPool.current
    val vm: StaffListViewModel = viewModel(initializer = { StaffListViewModel(pool.api) })
    // Keyed on Unit, so this runs once per entry into composition, without force; only the retry
    // below passes force = true.
    LaunchedEffect(Unit) { vm.load() }
    val items: List<StaffMember>? = vm.items
    val error = vm.error

    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                // Stays null until items arrive, so the header has no subtitle while loading or
                // after an error.
                val sub = items?.let { "${plural(it.size, "человек", "человека", "человек")} в штате" }
                ScreenHeader(title = "Тренеры", subtitle = sub, onBack = onBack)
            }
        }

        when {
            // Null items with no error means still loading; a non-null error switches to the retry
            // state.
            items == null -> item {
                if (error == null) Loading() else ErrorState("Не удалось загрузить", error, onRetry = { vm.load(force = true) })
            }
            items.isEmpty() -> item { PoolEmpty("Тренеры не заполнены", "Данные о тренерах появятся после синхронизации") }
            else -> {
                // Members with more groups come first, and ties are ordered by name; for example,
                // groups 3 comes before groups 1.
                val ordered = items.sortedWith(compareByDescending<StaffMember> { it.groups }.thenBy { it.name })
                // Rows are keyed by member id, so ids must be unique; LazyColumn throws on
                // duplicate keys.
                items(ordered.size, key = { ordered[it].id }) { i ->
                    val m = ordered[i]
                    Row(Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.CenterVertically) {
                        // A blank name falls back to the raw phone, or to an empty string when
                        // there is no phone.
                        AvatarInitial(m.name.ifBlank { m.phone.orEmpty() }, 38.dp)
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(m.name.ifBlank { formatPhone(m.phone.orEmpty()) }, color = ink,
                                fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                            // Zero or negative group counts are left out of the meta line.
                            val groupsText = m.groups.takeIf { it > 0 }?.let { "${plural(it, "группа", "группы", "групп")}" }
                            // The role part is never null, so it always leads; a blank phone is
                            // dropped. The parts are joined as roles · groups · phone.
                            val meta = listOfNotNull(rolesTitle(m.roles), groupsText, m.phone.orEmpty().takeIf { it.isNotBlank() }?.let(::formatPhone))
                                .joinToString(" · ")
                            Text(meta, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                        }
                        // The call button appears only when there is a non-blank phone.
                        if (m.phone.orEmpty().isNotBlank()) {
                            Spacer(Modifier.width(12.dp))
                            PoolButton("Позвонить", {
                                // Keeps only digits, then adds a plus: "8 (900) 123-45-67" becomes
                                // "tel:+89001234567".
                                val digits = m.phone.orEmpty().filter(Char::isDigit)
                                openUrl("tel:+$digits")
                            }, variant = PoolButtonVariant.Secondary, leadingIcon = Res.drawable.ic_phone)
                        }
                    }
                }
                // Bottom space is added only after a non-empty list.
                item { Spacer(Modifier.height(48.dp)) }
            }
        }
    }
}
