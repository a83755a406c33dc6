package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.ui.admin.LoginPhoneDialog
import ru.pelvovan.app.ui.admin.MessageDialog

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoachMyGroupsScreen(
    viewModel: CoachViewModel,
    onBack: () -> Unit = viewModel::closeMyGroups,
    onAddChild: ((Group) -> Unit)? = null,
    // Deep link: раскрыть и подсветить именно эту группу.
    focusGroupId: String? = null,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A deep-linked group starts expanded. No tap happens in that case, so its members are loaded
    // by the effect below.
    var opened by remember { mutableStateOf<String?>(focusGroupId) }
    val listState = rememberLazyListState()
    // This flag is true when there is no deep link, so the scroll effect below does nothing. It is
    // false only while a scroll to the focused group is still pending.
    var focused by remember { mutableStateOf(focusGroupId == null) }
    LaunchedEffect(focusGroupId) { focusGroupId?.let { viewModel.loadMembers(it) } }
    // Группы приходят по сети: прокручиваем к нужной, как только она появилась в списке.
    LaunchedEffect(state.myGroups) {
        // Once the list has scrolled, later updates such as a pull-to-refresh must not jump the
        // list back to the focused group.
        if (focused) return@LaunchedEffect
        // This gives -1 while the focused group has not arrived. The effect then waits for the
        // next list change and tries again.
        val index = state.myGroups.indexOfFirst { it.id == focusGroupId }
        if (index >= 0) {
            focused = true
            // +1 — первая строка списка занята шапкой.
            listState.scrollToItem(index + 1)
        }
    }
    var revoking by remember { mutableStateOf<MediaPost?>(null) }
    var capacityOf by remember { mutableStateOf<Group?>(null) }
    var writingTo by remember { mutableStateOf<Group?>(null) }
    var phoneOf by remember { mutableStateOf<GroupMember?>(null) }
    var resetOf by remember { mutableStateOf<GroupMember?>(null) }
    var parentBusy by remember { mutableStateOf(false) }
    var parentError by remember { mutableStateOf<String?>(null) }
    var tempPass by remember { mutableStateOf<Pair<String, String>?>(null) }
    var remindOf by remember { mutableStateOf<GroupMember?>(null) }
    var remindAll by remember { mutableStateOf<Pair<Group, List<GroupMember>>?>(null) }
    var moving by remember { mutableStateOf<Pair<Group, GroupMember>?>(null) }
    var chatWith by remember { mutableStateOf<String?>(null) }
    var absentOf by remember { mutableStateOf<GroupMember?>(null) }

    // Only active groups whose coachId matches the signed-in user are counted. While myId is null
    // the count is 0.
    val ownGroups = state.myGroups.count { it.active && state.myId != null && it.coachId == state.myId }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { viewModel.loadGroups() }
    // Media is requested for every group each time the group list changes.
    LaunchedEffect(state.myGroups) { state.myGroups.forEach { viewModel.loadMedia(it.id) } }

    // Открытый чат подменяет весь экран.
    if (chatWith != null) {
        CoachChildChat(viewModel, onBack = { chatWith = null })
        // All state remembered above this return survives while the chat is open, so dialogs and
        // the expanded group come back when the chat closes.
        return
    }

    PoolRefreshBox(
        refreshing = state.refreshingGroups,
        onRefresh = {
            viewModel.loadGroups()
            opened?.let { viewModel.loadMembers(it, force = true) }
        },
    ) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            item {
                TopAppBar(
                    title = { Text(myGroupsTitle, maxLines = 2, lineHeight = 18.sp) },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null) } },
                )
                // The hint is shown while the coach has fewer than three such groups.
                if (ownGroups < 3) { Spacer(Modifier.height(8.dp)); Text(myGroupsHint, fontSize = 14.sp) }
                if (state.error != null) PoolErrorText(state.error)
                if (state.myGroups.isEmpty()) PoolEmptyState(myGroupsEmpty)
            }
            items(state.myGroups, key = { it.id }) { group ->
                val expanded = opened == group.id
                val own = state.myId != null && group.coachId == state.myId
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(
                        group.name,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable {
                            // Only one group is open at a time. Tapping the open group's name
                            // collapses it.
                            opened = if (expanded) null else group.id
                            // Members are requested only when a group is being opened, not when it
                            // is closed.
                            if (!expanded) viewModel.loadMembers(group.id)
                        },
                    )
                    if (expanded) {
                        // Members that have not loaded yet show as an empty list, so the
                        // remind-all button stays hidden until they arrive.
                        val members = state.members[group.id] ?: emptyList()
                        if (own) {
                            PoolButton("Сообщение группе", onClick = { writingTo = group })
                            PoolButton("Вместимость", onClick = { capacityOf = group })
                            onAddChild?.let { add -> PoolButton("Добавить ребёнка", onClick = { add(group) }) }
                            val unpaid = members.filter { it.payStatus == "unpaid" }
                            if (unpaid.isNotEmpty()) {
                                PoolButton(myGroupsRemindAll(unpaid.size), onClick = { remindAll = group to unpaid })
                            }
                        }
                        members.forEach { m ->
                            Spacer(Modifier.height(6.dp))
                            Text(m.fullName, fontSize = 14.sp, color = Ink)
                            PoolButton("Чат", onClick = { chatWith = m.id })
                            PoolButton("Отсутствие", onClick = { absentOf = m })
                            if (own) {
                                // The phone and password dialogs share parentBusy and parentError.
                                // The error is cleared here so an earlier failure does not show in
                                // the newly opened dialog.
                                PoolButton("Телефон", onClick = { parentError = null; phoneOf = m })
                                PoolButton("Пароль", onClick = { parentError = null; resetOf = m })
                                PoolButton("Напомнить", onClick = { remindOf = m })
                                PoolButton("Перевести", onClick = { moving = group to m })
                            }
                        }
                        state.media[group.id].orEmpty().forEach { post ->
                            PoolButton("Отозвать", onClick = { revoking = post })
                        }
                    }
                }
            }
        }
    }

    state.mediaSend?.let { send -> MediaSendDialog(send, viewModel) }

    phoneOf?.let { m ->
        LoginPhoneDialog(
            m.contactName?.takeIf { it.isNotBlank() } ?: m.fullName,
            m.contactPhone ?: "",
            false,
            parentBusy,
            parentError,
            { phone ->
                scope.launch {
                    parentBusy = true
                    parentError = null
                    val error = viewModel.setParentPhone(m, phone)
                    parentBusy = false
                    // On success the dialog closes and the expanded group's members are reloaded
                    // with force. On failure the dialog stays open and shows the error.
                    if (error == null) {
                        phoneOf = null
                        opened?.let { viewModel.loadMembers(it, true) }
                    } else {
                        parentError = error
                    }
                }
            },
            {
                // Dismissal is ignored while the phone request is running, so the dialog stays
                // open until the result arrives.
                if (!parentBusy) {
                    phoneOf = null
                    parentError = null
                }
            },
        )
    }

    resetOf?.let { m ->
        val who = m.contactName?.takeIf { it.isNotBlank() } ?: m.fullName
        PoolDialog(
            "Сбросить пароль: $who",
            { if (!parentBusy) resetOf = null },
            {
                PoolButton("Сбросить", onClick = {
                    scope.launch {
                        parentBusy = true
                        parentError = null
                        viewModel.resetParentPassword(m)
                            .onSuccess { pass ->
                                resetOf = null
                                // The name is kept with the password so the one-time dialog can
                                // say whose it is after resetOf is cleared.
                                tempPass = who to pass
                            }
                            .onFailure { parentError = it.message }
                        // This runs after both success and failure, so the buttons are always
                        // released.
                        parentBusy = false
                    }
                })
            },
        ) {
            Text(
                "Человек выйдет из кабинета и приложения на всех устройствах, старый пароль перестанет работать. Временный пароль появится сразу — продиктуйте его по телефону. Показан он будет один раз.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            parentError?.let { why ->
                Spacer(Modifier.height(8.dp))
                Text(why, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
            }
        }
    }

    // Пароль показывается один раз: закрыть диалог можно только кнопкой.
    tempPass?.let { (who, pass) ->
        PoolDialog(
            "Временный пароль готов",
            {},
            { PoolButton("Закрыть", onClick = { tempPass = null }) },
        ) {
            Text("Продиктуйте его по телефону: $who.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(10.dp))
            Text(pass, color = Ink, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp)
        }
    }

    writingTo?.let { group ->
        MessageDialog(
            "Сообщение группе «${group.name}»",
            "Получат родители всех записанных детей.",
            { text -> viewModel.messageGroup(group, text) },
            { writingTo = null },
        )
    }

    // The move dialog can open the capacity dialog for a group through this callback.
    moving?.let { (from, member) ->
        MoveChildDialog(member, from, viewModel, { capacityOf = it }, { moving = null })
    }

    capacityOf?.let { group ->
        CapacityDialog(
            group,
            { capacity ->
                viewModel.setCapacity(group, capacity)
                // The dialog closes at once without waiting for setCapacity to finish.
                capacityOf = null
            },
            { capacityOf = null },
        )
    }

    revoking?.let { post ->
        MediaRevokeDialog(
            post,
            {
                viewModel.revokeMedia(post)
                revoking = null
            },
            { revoking = null },
        )
    }

    remindOf?.let { m ->
        RemindParentDialog(
            m.fullName,
            m.payStatus == "unpaid",
            admissionIssue(m.certValidTo, today(), m.certRequired, m.cleared, m.healthStatus)
                ?.takeIf { certToRemind(m.certValidTo, m.certRequired, m.cleared, m.healthStatus) },
            state.payMonth,
            remindedToday(state, "payment", m.id),
            remindedToday(state, "cert", m.id),
            { kinds ->
                viewModel.remindParent(m, kinds)
                remindOf = null
            },
            { remindOf = null },
        )
    }

    absentOf?.let { m ->
        AbsenceReportDialog(m.id, m.fullName, state.absence[m.id], viewModel, { absentOf = null })
    }

    remindAll?.let { (group, unpaid) ->
        RemindAllDialog(
            group.name,
            unpaid.size,
            state.payMonth,
            {
                viewModel.remindAll(unpaid)
                remindAll = null
            },
            { remindAll = null },
        )
    }
}

@Composable
private fun CapacityDialog(group: Group, onConfirm: (Int?) -> Unit, onDismiss: () -> Unit) {
    val existing = group.capacity
    // The field starts with the current capacity, or empty when none is set.
    var text by remember { mutableStateOf(existing?.toString().orEmpty()) }
    PoolDialog(
        myGroupsLayoutTitle,
        onDismiss,
        {
            PoolButton(cancel, onClick = onDismiss)
            // A blank field gives null. A run of digits too long for Int also gives null through
            // toIntOrNull, so "99999999999" is treated like an empty field.
            PoolButton(myGroupsLayoutOk, onClick = { onConfirm(text.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()) })
        },
    ) {
        // Only digits are kept, so no negative number can be typed, and a pasted "1 2" becomes
        // "12".
        PoolField(value = text, onValueChange = { v -> text = v.filter { it.isDigit() } }, label = myGroupsLayoutLabel, singleLine = true)
    }
}
