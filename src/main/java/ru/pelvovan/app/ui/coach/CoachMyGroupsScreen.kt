/*
 * Shows the coach's groups as a pull-to-refresh lazy list of expandable cards, and hosts every
 * dialog those cards can open. The screen collects CoachViewModel state and asks the view model to
 * load groups, media and members. It keeps two things in local remembered state: which group is
 * expanded, and which dialog is showing. Card callbacks only set that local state; the dialogs
 * composed after the list read it and call the view model. Actions that change a group or its
 * parents are wired only for groups whose coachId equals state.myId. Opening a chat with a child
 * replaces the whole screen until the chat's back action clears chatWith.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.poolCorner
import ru.pelvovan.app.core.design.poolCard
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AbsenceFlag
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_camera
import ru.pelvovan.app.resources.ic_caret_right
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_paper_plane_right
import ru.pelvovan.app.resources.ic_plus
import ru.pelvovan.app.ui.admin.LoginPhoneDialog
import ru.pelvovan.app.ui.admin.MessageDialog
import ru.pelvovan.app.ui.admin.scheduleLine

private const val myGroupsTitle = "Мои группы"
/**
 * This hint appears under the top bar only while ownGroups is below 3. A coach with 0, 1 or 2 own
 * active groups sees it; a coach with 3 or more does not.
 */
private const val myGroupsHint = "Состав, оплата за месяц, справки и телефоны родителей. Нажмите на группу — раскроется список."

/**
 * Entry point of the screen. onBack defaults to the view model's closeMyGroups. A null onAddChild
 * hides the add-child button on every card. focusGroupId picks the group that starts expanded and
 * becomes the one-time scroll target.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoachMyGroupsScreen(
    viewModel: CoachViewModel,
    onBack: () -> Unit = viewModel::closeMyGroups,
    onAddChild: ((Group) -> Unit)? = null,
    // Deep link: раскрыть и подсветить именно эту группу.
    focusGroupId: String? = null,
) {
    // Every CoachState emission recomposes the screen. Collection pauses while the lifecycle is
    // below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Id of the single expanded group, or null. It starts at focusGroupId, so a deep-linked group
    // is open on first frame without a tap.
    var opened by remember { mutableStateOf<String?>(focusGroupId) }
    val listState = rememberLazyListState()
    // True once no scroll is pending. It starts true when there is no focus target. Otherwise it
    // flips after the one scroll to the focused group, so later group-list updates never move the
    // list again.
    var focused by remember { mutableStateOf(focusGroupId == null) }
    // The deep-linked group starts expanded without passing through onToggle, so its members are
    // requested here. The effect is keyed on focusGroupId, so a different link requests that
    // group's members instead.
    LaunchedEffect(focusGroupId) { focusGroupId?.let { viewModel.loadMembers(it) } }
    // Группы приходят по сети: прокручиваем к нужной, как только она появилась в списке.
    LaunchedEffect(state.myGroups) {
        if (focused) return@LaunchedEffect
        // This is -1 while the focused group has not arrived yet. The effect is keyed on myGroups,
        // so it reruns on the next list change and looks again.
        val index = state.myGroups.indexOfFirst { it.id == focusGroupId }
        if (index >= 0) {
            // Marked before the suspending scroll, so any later myGroups change returns at the
            // check above. For example, a focused group at list index 2 is scrolled to item 3.
            focused = true
            // +1 — первая строка списка занята шапкой.
            listState.scrollToItem(index + 1)
        }
    }
    // Each of these holds the subject of one dialog. Non-null shows that dialog after the list;
    // null hides it. Several can be non-null at once, and their dialogs then compose in the order
    // written below.
    var revoking by remember { mutableStateOf<MediaPost?>(null) }
    var capacityOf by remember { mutableStateOf<Group?>(null) }
    var writingTo by remember { mutableStateOf<Group?>(null) }
    var phoneOf by remember { mutableStateOf<GroupMember?>(null) }
    var resetOf by remember { mutableStateOf<GroupMember?>(null) }
    // Shared by the parent-phone and password-reset dialogs. While true, the phone dialog's
    // dismiss is ignored and the reset dialog cannot be closed.
    var parentBusy by remember { mutableStateOf(false) }
    // Also shared by both parent dialogs. The card callbacks clear it before opening either one,
    // so an old error does not carry over.
    var parentError by remember { mutableStateOf<String?>(null) }
    // Display name and temporary password, held until the Close button clears them.
    var tempPass by remember { mutableStateOf<Pair<String, String>?>(null) }
    var remindOf by remember { mutableStateOf<GroupMember?>(null) }
    // The group plus its unpaid members, captured at the moment the card's "remind all" button was
    // pressed.
    var remindAll by remember { mutableStateOf<Pair<Group, List<GroupMember>>?>(null) }
    // The source group and the child being moved out of it.
    var moving by remember { mutableStateOf<Pair<Group, GroupMember>?>(null) }
    // Id of the child whose chat is open. While non-null, the chat replaces everything below.
    var chatWith by remember { mutableStateOf<String?>(null) }
    var absentOf by remember { mutableStateOf<GroupMember?>(null) }

    // Counts active groups coached by the current user; the count is 0 while myId is null. It
    // drives only whether the hint is shown.
    val ownGroups = state.myGroups.count { it.active && state.myId != null && it.coachId == state.myId }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.loadGroups() }
    // Reruns whenever the group list changes, and asks for media of every listed group each time.
    LaunchedEffect(state.myGroups) { state.myGroups.forEach { viewModel.loadMedia(it.id) } }

    // Открытый чат подменяет весь экран.
    if (chatWith != null) {
        // Back first clears chatWith so the list returns, then tells the view model to close the
        // chat.
        CoachChildChat(viewModel, onBack = { chatWith = null; viewModel.closeChat() })
        // The early return skips the list and all dialogs. Every remember call sits above this
        // point, so the expanded group and pending dialogs are still there when the chat closes.
        return
    }

    // Pull-to-refresh reloads the groups. If a group is expanded, it also force-reloads that
    // group's members. The indicator follows state.refreshingGroups, not this local call.
    PoolRefreshBox(
        refreshing = state.refreshingGroups,
        onRefresh = {
            viewModel.loadGroups()
            opened?.let { viewModel.loadMembers(it, force = true) }
        },
    ) {
        // Shares listState with the focus effect above, which scrolls it by item index.
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // The header is always item 0, which is why group positions are offset by one.
            item {
                TopAppBar(
                    title = { Text(myGroupsTitle, maxLines = 2, lineHeight = 18.sp) },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null) } },
                )
                if (ownGroups < 3) { Spacer(Modifier.height(8.dp)); Text(myGroupsHint, fontSize = 14.sp) }
                // Any view-model error is shown at the top of the list, whatever action caused it.
                state.error?.let { Text(it, color = Magenta700, fontSize = 13.5.sp) }
            }
            // The empty placeholder appears only when there are no groups and no refresh is
            // running. This keeps it from flashing during the first load.
            if (state.myGroups.isEmpty() && !state.refreshingGroups) item(content = ComposableSingletonsCoachMyGroupsScreenKt.emptyGroupsItem)
            // Items are keyed by group id, so each card keeps its identity when the list is
            // reloaded or reordered.
            items(state.myGroups, key = { it.id }) { group ->
                val expanded = opened == group.id
                // False for every group while myId is null, so no owner-only actions appear until
                // the user id is known.
                val own = state.myId != null && group.coachId == state.myId
                // Identifies the group for media. jobKey selects its upload job and feedKey its
                // sent posts.
                val target = MediaTarget(group.id, group.name)
                // Owner-only callbacks are passed as null for other coaches' groups, which hides
                // those buttons in GroupRow. Media, chat, absence and single reminders are wired
                // for every group, but payMonth is passed only for own groups. onAddChild becomes
                // null for foreign groups; otherwise it is wrapped so it receives this group.
                GroupRow(
                    group = group,
                    expanded = expanded,
                    members = state.groupMembers[group.id].orEmpty(),
                    loading = group.id in state.membersLoading,
                    failed = group.id in state.membersFailed,
                    onRetry = { viewModel.loadMembers(group.id, force = true) },
                    onToggle = {
                        // Only one group is open at a time. Tapping the open group collapses it,
                        // and members are requested only when a group is being opened.
                        opened = if (expanded) null else group.id
                        if (!expanded) viewModel.loadMembers(group.id)
                    },
                    mediaJob = state.mediaJobs[target.jobKey],
                    mediaSent = state.mediaFeed[target.feedKey].orEmpty().sentFor(target),
                    mediaPreparing = state.mediaPreparing,
                    onMedia = OpenMediaSendAction(viewModel, target),
                    onMediaRetry = RetryMediaAction(viewModel, target),
                    onMediaRevoke = { revoking = it },
                    onAddChild = onAddChild?.takeIf { own }?.let { add -> { add(group) } },
                    onCapacity = if (own) ({ capacityOf = group }) else null,
                    onMessage = if (own) ({ writingTo = group }) else null,
                    onParentPhone = if (own) ({ m -> parentError = null; phoneOf = m }) else null,
                    onParentReset = if (own) ({ m -> parentError = null; resetOf = m }) else null,
                    onMove = if (own) ({ m -> moving = group to m }) else null,
                    onWrite = { m -> viewModel.openChatWith(m.id, m.fullName, group.name, null, null); chatWith = m.id },
                    absence = { id -> state.absence[id] },
                    onAbsence = { m -> absentOf = m },
                    payMonth = if (own) state.payMonth else null,
                    reminding = state.reminding,
                    remindedToday = { id, kind -> state.remindedToday(kind, id) },
                    onRemind = { m -> remindOf = m },
                    onRemindAll = { unpaid -> remindAll = group to unpaid },
                )
            }
        }
    }

    // The media-send dialog is driven by view-model state, not local state. It stays up until the
    // view model clears mediaSend.
    state.mediaSend?.let { send -> MediaSendDialog(send, viewModel) }

    // The dialog title uses the contact name, falling back to the child's full name when the
    // contact name is null or blank. A missing phone starts as an empty field.
    phoneOf?.let { m ->
        LoginPhoneDialog(
            m.contactName?.takeIf { it.isNotBlank() } ?: m.fullName,
            m.contactPhone ?: "",
            false,
            parentBusy,
            parentError,
            { phone ->
                scope.launch {
                    // Busy is set and the old error cleared before the suspending call. This
                    // blocks dismissal and hides the stale message while saving.
                    parentBusy = true
                    parentError = null
                    // A null result means success; a non-null result is the message to show in the
                    // dialog.
                    val error = viewModel.setParentPhone(m, phone)
                    parentBusy = false
                    // On success the dialog closes and the expanded group's members are
                    // force-reloaded, so its rows are fetched again after the change.
                    if (error == null) {
                        phoneOf = null
                        opened?.let { viewModel.loadMembers(it, true) }
                    } else {
                        parentError = error
                    }
                }
            },
            {
                // Dismissing is ignored while a save is running. The coroutine would otherwise
                // write busy and error state for a dialog that is gone.
                if (!parentBusy) {
                    phoneOf = null
                    parentError = null
                }
            },
        )
    }

    resetOf?.let { m ->
        val who = m.contactName?.takeIf { it.isNotBlank() } ?: m.fullName
        // Dismissing is blocked while the reset request runs, the same as for the phone dialog.
        PoolDialog(
            "Сбросить пароль: $who",
            { if (!parentBusy) resetOf = null },
            {
                PoolButton("Сбросить", onClick = {
                    scope.launch {
                        parentBusy = true
                        parentError = null
                        // The Result decides the next step. Success closes this dialog and hands
                        // the name and password to the one-time password dialog. Failure keeps
                        // this dialog open and shows the exception message.
                        viewModel.resetParentPassword(m)
                            .onSuccess { pass ->
                                resetOf = null
                                tempPass = who to pass
                            }
                            .onFailure { parentError = it.message }
                        // Cleared after either branch, so the button can be pressed again after a
                        // failure.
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
            // parentError is shared with the phone dialog, but both entry points clear it first,
            // so the message here comes from this dialog's last attempt.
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
            // The password is shown large and bold because it is meant to be read out over the
            // phone.
            Text(pass, color = Ink, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp)
        }
    }

    // The text goes to the view model's messageGroup. The dialog is hidden only by its second
    // callback, which clears writingTo.
    writingTo?.let { group ->
        MessageDialog(
            "Сообщение группе «${group.name}»",
            "Получат родители всех записанных детей.",
            { text -> viewModel.messageGroup(group, text) },
            { writingTo = null },
        )
    }

    // The dialog gets a setter for capacityOf. Choosing a full target group opens the capacity
    // editor for that group instead of moving the child.
    moving?.let { (from, member) ->
        MoveChildDialog(member, from, viewModel, { capacityOf = it }, { moving = null })
    }

    capacityOf?.let { group ->
        CapacityDialog(
            group,
            { capacity ->
                viewModel.setCapacity(group.id, capacity)
                // The dialog closes right after handing the number to the view model, without
                // waiting for the result. Any failure can only surface through state.error at the
                // top of the list.
                capacityOf = null
            },
            { capacityOf = null },
        )
    }

    revoking?.let { post ->
        MediaRevokeDialog(
            post,
            {
                // The revoke request and closing the dialog happen in one tap. Removal of the post
                // from the card depends on the view model's media feed.
                viewModel.revokeMedia(post)
                revoking = null
            },
            { revoking = null },
        )
    }

    // The payment part is offered when payStatus is "unpaid". The certificate part is passed only
    // when admissionIssue finds a problem and certToRemind also says to remind; otherwise it is
    // null. The two remindedToday flags tell the dialog which kinds were already sent today.
    remindOf?.let { m ->
        RemindParentDialog(
            m.fullName,
            m.payStatus == "unpaid",
            admissionIssue(m.certValidTo, today(), m.certRequired, m.cleared, m.healthStatus)
                ?.takeIf { certToRemind(m.certValidTo, m.certRequired, m.cleared, m.healthStatus) },
            state.payMonth,
            state.remindedToday("payment", m.id),
            state.remindedToday("cert", m.id),
            { kinds ->
                viewModel.remindParent(m, kinds)
                // The dialog closes as soon as the chosen kinds are handed to the view model.
                remindOf = null
            },
            { remindOf = null },
        )
    }

    // The current absence flag for this child is passed in, so the dialog can show what was
    // already reported.
    absentOf?.let { m ->
        AbsenceReportDialog(m.id, m.fullName, state.absence[m.id], viewModel, { absentOf = null })
    }

    // The count and names come from the list captured when the button was pressed, not from
    // members loaded since.
    remindAll?.let { (group, unpaid) ->
        RemindAllDialog(
            group.name,
            unpaid.size,
            state.payMonth,
            {
                // Only the captured unpaid members are reminded. On the card the button stays
                // disabled while state.reminding is true.
                viewModel.remindAll(unpaid)
                remindAll = null
            },
            { remindAll = null },
        )
    }
}


// Read and write accessors for the screen's delegated state holders.
private fun State<CoachState>.readCoachState(): CoachState = value

private fun MutableState<String?>.readOpened(): String? = value

private fun MutableState<String?>.writeOpened(value: String?) { this.value = value }

private val MutableState<Boolean>.readFocused: Boolean get() = value

private var MutableState<Boolean>.writeFocused: Boolean set(value) { this.value = value } get() = value

private val MutableState<MediaPost?>.readRevoking: MediaPost? get() = value

private var MutableState<MediaPost?>.writeRevoking: MediaPost? set(value) { this.value = value } get() = value

private val MutableState<Group?>.readCapacityOf: Group? get() = value

private var MutableState<Group?>.writeCapacityOf: Group? set(value) { this.value = value } get() = value

private val MutableState<Group?>.readWritingTo: Group? get() = value

private var MutableState<Group?>.writeWritingTo: Group? set(value) { this.value = value } get() = value

private val MutableState<GroupMember?>.readPhoneOf: GroupMember? get() = value

private var MutableState<GroupMember?>.writePhoneOf: GroupMember? set(value) { this.value = value } get() = value

private val MutableState<GroupMember?>.readResetOf: GroupMember? get() = value

private var MutableState<GroupMember?>.writeResetOf: GroupMember? set(value) { this.value = value } get() = value

private val MutableState<Boolean>.readParentBusy: Boolean get() = value

private var MutableState<Boolean>.writeParentBusy: Boolean set(value) { this.value = value } get() = value

private val MutableState<String?>.readParentError: String? get() = value

private var MutableState<String?>.writeParentError: String? set(value) { this.value = value } get() = value

private val MutableState<Pair<String, String>?>.readTempPass: Pair<String, String>? get() = value

private var MutableState<Pair<String, String>?>.writeTempPass: Pair<String, String>? set(value) { this.value = value } get() = value

private val MutableState<GroupMember?>.readRemindOf: GroupMember? get() = value

private var MutableState<GroupMember?>.writeRemindOf: GroupMember? set(value) { this.value = value } get() = value

private val MutableState<Pair<Group, List<GroupMember>>?>.readRemindAll: Pair<Group, List<GroupMember>>? get() = value

private var MutableState<Pair<Group, List<GroupMember>>?>.writeRemindAll: Pair<Group, List<GroupMember>>? set(value) { this.value = value } get() = value

private val MutableState<Pair<Group, GroupMember>?>.readMoving: Pair<Group, GroupMember>? get() = value

private var MutableState<Pair<Group, GroupMember>?>.writeMoving: Pair<Group, GroupMember>? set(value) { this.value = value } get() = value

private val MutableState<Pair<Group, GroupMember>?>.readChatWith: Pair<Group, GroupMember>? get() = value

private var MutableState<Pair<Group, GroupMember>?>.writeChatWith: Pair<Group, GroupMember>? set(value) { this.value = value } get() = value

private val MutableState<GroupMember?>.readAbsentOf: GroupMember? get() = value

private var MutableState<GroupMember?>.writeAbsentOf: GroupMember? set(value) { this.value = value } get() = value

/** Clears the open chat partner and tells the view model to close the chat. */
private fun closeChatAction(vm: CoachViewModel, chatWith: MutableState<Pair<Group, GroupMember>?>) {
    chatWith.writeChatWith = null
    vm.closeChat()
}

/**
 * Карточка группы тренера: шапка с расписанием, теги набора, действия с группой,
 * состояние фото и — в раскрытом виде — состав с оплатой и напоминаниями.
 */
@Composable
private fun GroupRow(
    group: Group,
    expanded: Boolean,
    members: List<GroupMember>,
    loading: Boolean,
    failed: Boolean,
    onRetry: () -> Unit,
    onToggle: () -> Unit,
    mediaJob: MediaJob?,
    mediaSent: List<MediaPost>,
    mediaPreparing: Boolean,
    onMedia: () -> Unit,
    onMediaRetry: () -> Unit,
    onMediaRevoke: (MediaPost) -> Unit,
    onAddChild: (() -> Unit)? = null,
    onCapacity: (() -> Unit)? = null,
    onMessage: (() -> Unit)? = null,
    onParentPhone: ((GroupMember) -> Unit)? = null,
    onParentReset: ((GroupMember) -> Unit)? = null,
    onMove: ((GroupMember) -> Unit)? = null,
    onWrite: ((GroupMember) -> Unit)? = null,
    absence: (String) -> AbsenceFlag? = { null },
    onAbsence: ((GroupMember) -> Unit)? = null,
    payMonth: String? = null,
    reminding: Boolean = false,
    remindedToday: (String, String) -> Boolean = { _, _ -> false },
    onRemind: (GroupMember) -> Unit = {},
    onRemindAll: (List<GroupMember>) -> Unit = {},
) {
    // The whole card toggles expansion. The buttons inside it handle their own taps, so pressing
    // them does not expand or collapse the card.
    Column(
        modifier = Modifier
            .coachCard()
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = group.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    text = scheduleLine(group),
                    color = neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            // The caret turns 90 degrees when expanded, and its content description switches
            // between collapse and show.
            Icon(
                painterResource(Res.drawable.ic_caret_right),
                contentDescription = if (expanded) "Свернуть" else "Показать состав",
                modifier = Modifier
                    .size(20.dp)
                    .graphicsLayer { rotationZ = if (expanded) 90f else 0f },
                tint = neutral600,
            )
        }

        // Сводка набора: годы рождения и заполненность группы.
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Years are sorted ascending before joining, so [2016, 2014] shows as "2014, 2016 г.
            // р.". A null or empty list hides the tag.
            group.birthYears?.takeIf { it.isNotEmpty() }?.let { years ->
                Tag(
                    text = years.sorted().joinToString(", ") + " г. р.",
                    status = RowStatus.Info,
                )
            }
            // The status follows group.free rather than comparing enrolled with capacity. It shows
            // Wait only when free is exactly 0.
            Tag(
                text = "записано ${group.enrolled} из ${group.capacity}",
                status = if (group.free == 0) RowStatus.Wait else RowStatus.Ok,
            )
        }

        // Действия с группой: сразу под шапкой, без раскрытия состава.
        FlowRow(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Always shown. mediaPreparing is a single flag in the state, so it disables the photo
            // button on every card at once.
            PoolButton(
                text = "Фото группе",
                onClick = onMedia,
                variant = PoolButtonVariant.Ghost,
                enabled = !mediaPreparing,
                compact = true,
                icon = Res.drawable.ic_camera,
            )
            // Shown only for own groups, and only when the screen was given an add-child handler.
            if (onAddChild != null) {
                PoolButton(
                    text = "Добавить ребёнка",
                    onClick = onAddChild,
                    variant = PoolButtonVariant.Ghost,
                    compact = true,
                    icon = Res.drawable.ic_plus,
                )
            }
            if (onMessage != null) {
                PoolButton(
                    text = "Написать группе",
                    onClick = onMessage,
                    variant = PoolButtonVariant.Ghost,
                    compact = true,
                    icon = Res.drawable.ic_paper_plane_right,
                )
            }
            if (onCapacity != null) {
                PoolButton(
                    text = "Наполняемость: ${group.capacity}",
                    onClick = onCapacity,
                    variant = PoolButtonVariant.Ghost,
                    compact = true,
                )
            }
        }

        // Состояние отправки фото и уже отправленные посты.
        MediaLines(
            job = mediaJob,
            sent = mediaSent,
            onRetry = onMediaRetry,
            onRevoke = onMediaRevoke,
        )

        // The order of the cases matters. The spinner and the failure row appear only when no
        // members are cached, so a refresh or retry over an existing list keeps showing that list.
        if (expanded) {
            Spacer(Modifier.height(12.dp))
            when {
                loading && members.isEmpty() -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = cyan700,
                        strokeWidth = 2.dp,
                    )
                    Text("Смотрим, кто записан…", color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
                }
                failed && members.isEmpty() -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        "Состав не загрузился",
                        modifier = Modifier.weight(1f),
                        color = neutral700,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                    PoolButton(
                        text = "Повторить",
                        onClick = onRetry,
                        variant = PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
                members.isEmpty() -> Text(
                    "В группе пока никого",
                    color = neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                else -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Неоплатившие за месяц: сводка и кнопка «напомнить всем».
                    val unpaidThisGroup = members.filter { it.payStatus == "unpaid" }
                    // The summary and the "remind all" button appear only when at least one member
                    // has payStatus "unpaid". For example, 3 unpaid out of 10 reads "не оплачен у
                    // 3 из 10".
                    if (unpaidThisGroup.isNotEmpty()) {
                        Column {
                            // Falls back to a generic label when payMonth is null, as it always is
                            // for other coaches' groups, or when payMonthTitle cannot format it.
                            val monthLabel = payMonthTitle(payMonth) ?: "Этот месяц"
                            Text(
                                text = "$monthLabel: не оплачен у ${unpaidThisGroup.size} из ${members.size}",
                                color = magenta700,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 19.sp,
                            )
                            // The lambda is remembered against this exact unpaid list, so it keeps
                            // the same instance across recompositions until the list changes. It
                            // is disabled while any reminder is being sent.
                            PoolButton(
                                text = "Напомнить всем, у кого не оплачено",
                                onClick = remember(onRemindAll, unpaidThisGroup) {
                                    { onRemindAll(unpaidThisGroup) }
                                },
                                variant = PoolButtonVariant.Secondary,
                                enabled = !reminding,
                                compact = true,
                                icon = Res.drawable.ic_megaphone,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                    }

                    // Rows are numbered from 1 in list order. Phone and reset actions are offered
                    // only when the member has a contactId and the group is the coach's own. Every
                    // per-member lambda is remembered with the member as a key.
                    members.forEachIndexed { i, m ->
                        MemberRow(
                            number = i + 1,
                            member = m,
                            onPhone = if (onParentPhone != null && m.contactId != null)
                                remember(onParentPhone, m) { { onParentPhone(m) } } else null,
                            onReset = if (onParentReset != null && m.contactId != null)
                                remember(onParentReset, m) { { onParentReset(m) } } else null,
                            onMove = onMove?.let { fn -> remember(fn, m) { { fn(m) } } },
                            onWrite = onWrite?.let { fn -> remember(fn, m) { { fn(m) } } },
                            absence = absence(m.id),
                            onAbsence = onAbsence?.let { fn -> remember(fn, m) { { fn(m) } } },
                            payMonth = payMonth,
                            reminding = reminding,
                            remindedToday = remember(remindedToday, m) {
                                { kind -> remindedToday(m.id, kind) }
                            },
                            onRemind = remember(onRemind, m) { { onRemind(m) } },
                        )
                    }
                }
            }
        }
    }
}

// Asks whether a reminder of the given kind was already sent today to this member.
private fun isRemindedToday(remindedToday: (String, Any) -> Boolean, member: GroupMember, kind: String): Boolean = remindedToday(kind, member.id)

/**
 * Editor for a group's capacity. It hands the parsed number to onSave and leaves closing to the
 * caller.
 */
@Composable
fun CapacityDialog(
  group: Group,
  onSave: (Int) -> Unit,
  onClose: () -> Unit,
) {
  // Seeded once from the group's capacity when the dialog opens. Later changes to group.capacity
  // do not reset the text.
  var value by remember { mutableStateOf(group.capacity.toString()) }
  val number = value.toIntOrNull()
  // A null parse is not in the range, so an empty field is invalid. For example, "0" and "75"
  // fail, while "1" and "60" pass.
  val valid = number in 1..60
  PoolDialog(
    "Наполняемость",
    onClose = onClose,
    actions = {
      PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
      PoolButton("Сохранить", { number?.let(onSave) }, enabled = valid)
    },
  ) {
    Text("${group.name} · записано ${group.enrolled}", color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
    Spacer(Modifier.height(12.dp))
    // Input keeps digits only and at most two characters: pasting "7a5" gives "75", and typing
    // "123" gives "12". The error shows only for non-empty invalid text, so an empty field just
    // disables Save.
    PoolField(
      value,
      { value = it.filter(Char::isDigit).take(2) },
      label = "Сколько детей помещается",
      keyboardType = KeyboardType.Number,
      error = if (value.isNotEmpty() && !valid) "От 1 до 60" else null,
    )
    Spacer(Modifier.height(8.dp))
    Text(
      "Новое число сразу действует на все будущие тренировки группы. Меньше записанных — никого не снимем, просто не будем брать новых.",
      color = neutral700,
      fontSize = 13.sp,
      lineHeight = 17.sp,
    )
  }
}

// Rethrows the given throwable unchanged, typed as T for the caller.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(t: Throwable): T = throw t

/** Перевод ребёнка в другую свою группу; в полную — сперва поднять наполняемость. */
@Composable
private fun MoveChildDialog(member: GroupMember, from: Group, viewModel: CoachViewModel, onCapacity: (Group) -> Unit, onClose: () -> Unit) {
    // Collects the view-model state itself, so the list of targets follows group reloads while the
    // dialog is open.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Targets are the coach's other active groups, excluding the one the child is leaving. The
    // list is empty while myId is null.
    val targets = state.myGroups.filter { it.id != from.id && it.active && it.coachId == state.myId }
    PoolDialog(
        "Перевести: ${member.fullName}",
        onClose,
        { PoolButton("Отмена", onClose, PoolButtonVariant.Secondary) },
    ) {
        if (targets.isEmpty()) Text("Других ваших групп нет.", color = neutral700, fontSize = 14.sp)
        targets.forEach { group ->
            if (group.free == 0) {
                // A full target group cannot take the child directly. The tap closes this dialog
                // and opens the capacity editor for that group.
                PoolButton("${group.name}: мест нет — наполняемость", { onClose(); onCapacity(group) }, PoolButtonVariant.Ghost)
            } else {
                // The move is handed to the view model and the dialog closes at once, without
                // waiting for the outcome.
                PoolButton(group.name, { viewModel.moveChild(member, from, group); onClose() }, PoolButtonVariant.Secondary)
            }
        }
    }
}

/** Карточка группы: белый блок со скруглением на всю ширину экрана. */
private fun Modifier.coachCard(): Modifier =
    fillMaxWidth()
        .padding(horizontal = poolScreenPadding, vertical = 6.dp)
        .clip(RoundedCornerShape(poolCorner))
        .background(poolCard)
