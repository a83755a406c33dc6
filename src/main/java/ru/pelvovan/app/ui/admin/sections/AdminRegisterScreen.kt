/*
 * Shows administrators a read-only monthly register. The screen gets an AdminRegisterViewModel
 * over the pool's api, calls open once, then draws everything from the view model's groups, shown,
 * register, month, loading and error. Coach chips call pickCoach, group chips call pick, the
 * sheet's month control calls shift, and the error state retries through load. coachKey gives each
 * group a coach identity, registerByCoach sorts groups by it, and coachShort labels the coach
 * chips.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.Locale
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.groupShortName
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.ui.common.RegisterSheet

/** Ключ тренера для групп без тренера. */
private const val NO_COACH = "none"

/**
 * «Ведомость» для администрации: группа → месяц → заполненная таблица, только чтение.
 * Группы по тренерам, выбор через горизонтальные чипы.
 */
@Composable
fun AdminRegisterScreen(onBack: () -> Unit) {
    val pool = LocalPool.current
    val vm: AdminRegisterViewModel = viewModel(
        factory = viewModelFactory { initializer { AdminRegisterViewModel(pool.api) } },
    )
    // Keyed on Unit, so open runs when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.open() }

    val groups = vm.groups
    val register = vm.register
    // Название месяца с заглавной буквы.
    val monthLabel = monthTitle("${vm.month}-01").replaceFirstChar { it.uppercase() }
    // По одной группе на каждого тренера — для выбора тренера.
    val coaches = groups.orEmpty().distinctBy { coachKey(it) }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(
                title = "Ведомость за месяц",
                subtitle = listOfNotNull(monthLabel, register?.group?.name).joinToString(" · "),
                onBack = onBack,
            )
        }

        // Тренеры — горизонтальный скролл (не переносятся на новую строку).
        if (coaches.size > 1) {
            // Drawn only with two or more distinct coaches; with one coach there is nothing to
            // choose.
            Row(
                Modifier.fillMaxWidth()
                    .padding(horizontal = poolScreenPadding, vertical = 4.dp),
            ) {
                PoolSegment(
                    options = listOf<String?>(null) + coaches.map { coachKey(it) },
                    selected = vm.coach,
                    label = { id ->
                        if (id == null) "Все тренеры"
                        else coachShort(coaches.firstOrNull { coachKey(it) == id }?.coachName)
                    },
                    onSelect = { vm.pickCoach(it) },
                )
            }
        }

        // Группы выбранного тренера — тоже горизонтально, под тренерами, над таблицей.
        val shownGroups = vm.shown
        // Hidden when shown is null or holds a single group.
        if (shownGroups != null && shownGroups.size > 1) {
            Row(
                Modifier.fillMaxWidth()
                    .padding(horizontal = poolScreenPadding, vertical = 4.dp),
            ) {
                // Each label gets the full list of shown names along with the group's own name.
                val names = shownGroups.map { it.name }
                PoolSegment(
                    options = shownGroups,
                    selected = shownGroups.firstOrNull { it.id == vm.groupId },
                    label = { groupShortName(it.name, names) },
                    onSelect = { vm.pick(it.id) },
                )
            }
        }

        // Таблица ведомости либо состояние загрузки, ошибки или пустого списка.
        when {
            // Branches are tested in order: a non-null register is drawn even if loading or error
            // is also set, and loading is shown before any error.
            register != null -> RegisterSheet(
                register = register,
                month = vm.month,
                onShiftMonth = vm::shift,
                hint = "Отметки ставит тренер в ведомости тренировки — у бортика. " +
                    "Пустые клетки без отметки так и остаются «не отмечено».",
            )
            vm.loading -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.TopStart) { Loading() }
            vm.error != null -> ErrorState(
                "Ведомость не загрузилась",
                vm.error,
                vm::load,
            )
            // The empty state needs groups loaded and empty; null groups with no loading and no
            // error fall through to the spinner below.
            groups != null && groups.isEmpty() -> EmptyState(
                "Групп пока нет",
                "Заведите её в разделе «Группы».",
            )
            else -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.TopStart) { Loading() }
        }
    }
}

/**
 * Uses coachId when present, otherwise the trimmed non-empty coachName with a "name:" prefix,
 * otherwise NO_COACH. Example: coachId null, coachName "  Ivanov " gives "name:Ivanov".
 */
fun coachKey(g: ru.pelvovan.app.data.remote.Group): String =
    g.coachId ?: g.coachName?.trim()?.takeIf { it.isNotEmpty() }?.let { "name:$it" } ?: NO_COACH

/**
 * false sorts before true, so groups without a coach go last. Ties are broken by the lowercased
 * trimmed coach name (null counts as ""), then by the lowercased group name.
 */
fun registerByCoach(list: List<ru.pelvovan.app.data.remote.Group>): List<ru.pelvovan.app.data.remote.Group> =
    list.sortedWith(
        compareBy<ru.pelvovan.app.data.remote.Group> { coachKey(it) == NO_COACH }
            .thenBy { it.coachName?.trim()?.lowercase() ?: "" }
            .thenBy { it.name.lowercase() },
    )

// Подпись тренера: имя без крайних пробелов, для пустого — «Без тренера».
fun coachShort(name: String?): String = name?.trim()?.ifEmpty { null } ?: "Без тренера"
