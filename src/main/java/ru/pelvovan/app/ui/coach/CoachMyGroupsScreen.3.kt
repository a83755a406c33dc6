package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

@Composable
fun CoachMyGroupsScreen(
    viewModel: CoachViewModel,
    /** Перейти к списку детей конкретной группы (её учеников). */
    onOpenGroupDetail: (group: String) -> Unit,
    /** Назад (на экран «Ученики», узел «Группы»). */
    onBack: () -> Unit = {},
    /** Перейти к форме заведения ученика в группе. */
    onAddChild: (group: String) -> Unit,
    /** Открыть диалог с родителем по удержанию строки (тренер). */
    onOpenChat: (name: String, threadId: String) -> Unit = { _, _ -> },
    /** Открыть PDF‑список учеников группы (длинное нажатие). */
    onOpenGroupRoster: (group: String) -> Unit = {},
    /** Массово разослать напоминания родителям группы, где не указан телефон: (группа, текст, id детей без телефона). */
    onRemindNoPhone: (group: String, message: String, childIds: List<String>) -> Unit = { _, _, _ -> },
) {
    // Every uiState emission recomposes the screen. Groups, pending changes and flags are all read
    // from this one snapshot.
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    // Какая группа раскрыта (показать список учеников). Одна за раз.
    var opened by remember { mutableStateOf<String?>(null) }
    // Число своих групп тренера.
    val ownGroups = state.myGroups.size
    // Открытые диалоги строки группы; null — диалог закрыт.
    var capacityOf by remember { mutableStateOf<CoachGroup?>(null) }
    var writingTo by remember { mutableStateOf<CoachChild?>(null) }
    var parentError by remember { mutableStateOf<String?>(null) }
    var phoneOf by remember { mutableStateOf<CoachChild?>(null) }
    var resetOf by remember { mutableStateOf<CoachChild?>(null) }
    // Перенос ученика в другую группу.
    var moving by remember { mutableStateOf<CoachChild?>(null) }
    // Чат тренера «1‑на‑1 с родителем» (по удержанию строки).
    var chatWith by remember { mutableStateOf<ParentRef?>(null) }
    var absentOf by remember { mutableStateOf<CoachChild?>(null) }
    var revoking by remember { mutableStateOf<CoachChild?>(null) }
    var remindOf by remember { mutableStateOf<CoachChild?>(null) }
    // «Напомнить всем без телефона» — диалог на группу (id берётся из её учеников). null — закрыт.
    var remindAll by remember { mutableStateOf<CoachGroup?>(null) }
    // The same listState drives both the wrapper and the list, so both see one scroll position.
    ScheduleListFade(listState) {
    LazyColumn(Modifier.fillMaxWidth(), state = listState) {

        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader(
                    title = "Мои группы",
                    onBack = onBack,
                )
                Text(
                    "Состав, оплата за месяц, справки и телефоны родителей. Нажмите на группу — раскроется список.",
                    color = neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                Spacer(Modifier.height(6.dp))
            }
        }

        // ── Группы: по группе на целую строку — состав, оплата за месяц и справки (тап раскрывает детей) ──
        if (state.myGroups.isEmpty() && !state.refreshingGroups) {
            // Сбой загрузки — ошибка с повтором; иначе групп просто нет.
            if (state.groupsFailed) {
                item {
                    ErrorState(
                        title = "Группы не загрузились",
                        body = "Проверьте интернет и попробуйте ещё раз.",
                        onRetry = viewModel::loadGroups,
                    )
                }
            } else {
                // Shown only after loading ends without failure. While refreshingGroups is true,
                // neither this nor the error item appears.
                item { EmptyState(title = "Групп пока нет", body = "Добавьте учеников — группы появятся здесь.") }
            }
        }
        items(state.myGroups) { group ->
            // key изолирует состояние каждой плитки при переупорядочивании списка.
            key(group.group) {
                // Tapping the opened tile collapses it and tapping another one replaces opened, so
                // at most one tile is expanded. canMove needs at least two own groups so a
                // transfer has a target. pending counts the changes whose group name matches this
                // tile. onWriteParent clears parentError first so an earlier error doesn't appear
                // in the new dialog.
                CoachGroupTile(
                    group = group,
                    expanded = opened == group.group,
                    canMove = ownGroups > 1,
                    moving = moving,
                    pending = state.pendingChanges.count { chg -> chg.group == group.group },
                    onToggle = { opened = if (opened == group.group) null else group.group },
                    onAddChild = { onAddChild(group.group) },
                    onCapacity = { capacityOf = group },
                    onWriteParent = { child -> parentError = null; writingTo = child },
                    onPhone = { child -> phoneOf = child },
                    onResetCode = { child -> resetOf = child },
                    onMove = { child -> moving = child },
                    onChat = { parent -> chatWith = parent },
                    onAbsent = { child -> absentOf = child },
                    onRevoke = { child -> revoking = child },
                    onRemind = { child -> remindOf = child },
                    onRemindAll = { remindAll = group },
                    onOpenPending = { viewModel.openGroupPendingList(group.group) },
                )
            }
        }
    }
    }

    // Рассылка всем родителям группы без телефона: ученики берутся из снимка группы.
    remindAll?.let { g ->
        val noPhone = g.children.filter { c -> c.contactPhone.isNullOrBlank() }
        val callback = remember(onRemindNoPhone, g) { { message: String -> onRemindNoPhone(g.group, message, noPhone.map { c -> c.id }) } }
        // Remembered without keys. It only clears remindAll, which removes the dialog, so one
        // instance serves every opening.
        val onDone = remember { { remindAll = null } }
        // The callback sends the ids of the children in the snapshot g whose parent has no phone,
        // and students is that same count. g is the group as it was when tapped, so later list
        // updates don't reach an open dialog.
        RemindNoPhoneDialog(group = g.group, students = noPhone.size, onSend = callback, onDone = onDone)
    }
}
