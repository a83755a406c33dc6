/*
 * Turns a hit picked in search into the screen to open, with one jump function for each role:
 * staff, coach, support, accountant and editor. Each jump reads the hit's target (kind, tab, part,
 * action), finds a tile by its title in the given sections or builds a section, and passes it to
 * openOr, which opens it through SearchGo or shows a toast. View-model filters, queries and cards
 * are set right away, before the section opens. Work that must wait for the screen (OnEnter,
 * overlays, leave hooks) is placed inside the content of a wrapping Section that copies the tile's
 * title and icon.
 */
package ru.pelvovan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.SearchHit
import ru.pelvovan.app.data.remote.SearchTarget
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_magnifying_glass
import ru.pelvovan.app.resources.ic_support
import ru.pelvovan.app.resources.ic_tray
import ru.pelvovan.app.ui.admin.AdminCertificatesScreen
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.sections.AdminQuestionsScreen
import ru.pelvovan.app.ui.admin.sections.AdminSection
import ru.pelvovan.app.ui.admin.sections.AdminSectionScreen
import ru.pelvovan.app.ui.admin.sections.BlogPart
import ru.pelvovan.app.ui.admin.sections.BlogScreen
import ru.pelvovan.app.ui.admin.sections.PoolSettingsViewModel
import ru.pelvovan.app.ui.admin.sections.PoolWeekViewModel
import ru.pelvovan.app.ui.admin.sections.SessionsViewModel
import ru.pelvovan.app.ui.admin.sections.SettingsPage
import ru.pelvovan.app.ui.coach.CapacityDialog
import ru.pelvovan.app.ui.coach.CoachChatPart
import ru.pelvovan.app.ui.coach.CoachChatScreen
import ru.pelvovan.app.ui.coach.CoachMyGroupsScreen
import ru.pelvovan.app.ui.coach.CoachRequestsViewModel
import ru.pelvovan.app.ui.coach.CoachSignupHost
import ru.pelvovan.app.ui.coach.CoachViewModel
import ru.pelvovan.app.ui.search.ACCOUNT_ACTIONS
import ru.pelvovan.app.ui.search.SearchActionHost
import ru.pelvovan.app.ui.search.SearchScreen
import ru.pelvovan.app.ui.search.SearchViewModel
import ru.pelvovan.app.ui.search.searchActions
import ru.pelvovan.app.ui.support.SupportInboxScreen
import ru.pelvovan.app.ui.support.SupportViewModel

/** Заголовок раздела поиска. */
const val SEARCH_TITLE = "Поиск"

private const val CLIENTS_TITLE = "Клиенты"
private const val GROUPS_TITLE = "Группы"
/**
 * Tab index passed to go.tab when a coach hit belongs on the inbox tab instead of a section.
 */
private const val INBOX_TAB = 1
private const val INBOX_TITLE = "Входящие"
/**
 * Queue kind that makes the inbox show certificate requests; the other kind used in this code is
 * "all".
 */
private const val QUEUE_CERTS = "cert"
private const val STAFF_TITLE = "Тренеры"

/**
 * Toast that openOr shows when a jump finds no destination, either because nothing matches or
 * because the role has no matching tile.
 */
private const val NOT_IN_APP = "Этого раздела в приложении нет — он в кабинете на сайте"

/** Раздел поиска: открывает экран поиска с моделью для роли (или ключа владельца). */
@Composable
fun searchSection(role: String, ownerKey: String?, toast: (String) -> Unit = {},
                  onPick: (SearchHit) -> Unit): Section {
    // When ownerKey is set it replaces role as the third argument, so the owner gets a view model
    // separate from the plain role's.
    val vm = poolViewModel { SearchViewModel(it.api, it.session, ownerKey ?: role) }
    return Section(SEARCH_TITLE, Res.drawable.ic_magnifying_glass, content = { back ->
        SearchScreen(vm, role, back, onPick, toast)
    })
}

/** Плитка раздела по заголовку. */
private fun tile(sections: List<Section>, title: String): Section? = sections.firstOrNull { it.title == title }

/** Тот же раздел, но при уходе из него выполняется [onLeave]. */
private fun leaving(section: Section, onLeave: () -> Unit): Section =
    Section(section.title, section.icon, section.badge, section.onOpen, section.backTo, content = { back ->
        DisposableEffect(Unit) { onDispose { onLeave() } }
        section.content(back)
    })

/** Открывает найденный раздел, а если его нет в приложении — показывает тост. */
private fun openOr(go: SearchGo, dest: Section?) {
    // A null dest covers both an unknown target and a missing tile, so the user always gets either
    // a screen or this toast.
    if (dest != null) go.open(dest) else go.toast(NOT_IN_APP)
}

/** Выполняет [action] один раз при первом входе на экран. */
@Composable
private fun OnEnter(action: () -> Unit) {
    var done by rememberSaveable { mutableStateOf(false) }   // один раз открыл → повторно не выполняем
    // LaunchedEffect(Unit) starts again each time the content enters composition, so the saved
    // flag is what stops a repeat run after the state is restored.
    LaunchedEffect(Unit) { if (!done) { done = true; action() } }
}

/** Фамилия из «ФИО» — для поиска в очереди заявок. */
private fun surname(name: String?) = (name ?: "").trim().substringBefore(' ')

/** Тот же раздел с дополнительным слоем поверх содержимого. */
private fun withOverlay(section: Section, overlay: @Composable () -> Unit): Section =
    Section(section.title, section.icon, section.badge, section.onOpen, section.backTo, content = { back ->
        section.content(back)
        overlay()
    })

/** Раздел с диалогом действия над учётной записью (смена телефона, сброс пароля). */
private fun withAccountDialog(section: Section, t: SearchTarget, phone: String?, go: SearchGo,
                              onPhoneChanged: (String) -> Unit = {}): Section =
    withOverlay(section) {
        // Holder for the account dialog's state, created inside the overlay so it lives only as
        // long as the section is shown.
        val actions = searchActions()
        // Starts the phone-change or password-reset flow for this target once per entry, so
        // recomposition does not reopen a dialog the user has closed.
        OnEnter { actions.start(t, phone) }
        // Errors and results go to the search toast, and a phone the user saves is passed to
        // onPhoneChanged so the caller can update its own lists.
        SearchActionHost(actions, go.toast, onPhoneChanged)
    }

/** Переход из поиска для сотрудников. */
fun staffSearchJump(hit: SearchHit, vm: AdminViewModel, sections: List<Section>, owner: Boolean, go: SearchGo) {
    val t = hit.target
    // The new-client action is checked before kind, so it wins over any kind; t.q is taken here as
    // the phone to prefill.
    if (t.action == "new_client") {
        openOr(go, newClient(vm, sections, t.q))
        return
    }
    // The branches give a Section or null. The profile branch opens the profile itself and
    // returns, skipping openOr and staffAction.
    val dest = when (t.kind) {
        "support" -> supportQueue(t, hit.title, go)
        "parent" -> clients(vm, sections, t.q ?: hit.title, t.athleteIds.singleOrNull())
        "article" -> blog(sections, BlogPart.Articles)
        "athlete" -> clients(vm, sections, t.q ?: hit.title, t.id)
        "profile" -> { go.profile(); return }
        "tab" -> staffTab(t, vm, sections, go)
        "news" -> blog(sections, BlogPart.News)
        "page" -> tile(sections, if (owner) "Аналитика" else "Сводка")
        "group" -> {
            // Looks only at groups already in the current state. If the group is not loaded,
            // closeGroup makes the tile show the list instead of whichever group was open before.
            val group = vm.state.value.groups.firstOrNull { it.id == t.id }
            if (group != null) vm.openGroup(group) else vm.closeGroup()
            // The leave hook closes the group again, so a later visit to the groups tile starts
            // from the list.
            tile(sections, GROUPS_TITLE)?.let { leaving(it) { vm.closeGroup() } }
        }
        "staff" -> tile(sections, STAFF_TITLE)
        "request" -> inbox(vm, t.part ?: "pending", "all", surname(t.q ?: hit.title))
        "certificate" -> if (t.part == "done") {
            // Completed certificates sit in the archive under either status, so the subtitle text
            // decides which one. A null subtitle counts as empty and gives "approved".
            val status = if ((hit.subtitle ?: "").contains("отклонена")) "rejected" else "approved"
            inbox(vm, status, "all", surname(t.q ?: hit.title))
        } else {
            // surname cuts the query to its first word, so "Ivanov Ivan" searches the queue by
            // "Ivanov"; a null name gives an empty query.
            inbox(vm, "pending", QUEUE_CERTS, surname(t.q ?: hit.title))
        }
        else -> null
    }
    // The action wrapper is applied only when a destination exists; otherwise openOr shows the
    // not-in-app toast.
    openOr(go, dest?.let { staffAction(it, hit, vm, go) })
}

/** Действие, которое нужно выполнить сразу по открытии раздела. */
private fun staffAction(dest: Section, hit: SearchHit, vm: AdminViewModel, go: SearchGo): Section {
    val t = hit.target
    // The action adds a layer over the chosen section; any other action, or none, returns the
    // section unchanged.
    return when (t.action) {
        "capacity" -> withOverlay(dest) { AdminCapacity(vm, t.id) }
        "phone_change", "password_reset" -> withAccountDialog(dest, t, hit.phone, go) { phone ->
            // после смены телефона родителя — ищем клиента по новому номеру
            if (t.kind == "parent") {
                // The saved phone is normalized by phoneDigits before it is used as the client
                // query.
                val ten = phoneDigits(phone)
                vm.setQuery(ten)
                vm.search(ten, "any")
                // The card opens only when the parent has exactly one athlete; with none or
                // several, only the search results are shown.
                t.athleteIds.singleOrNull()?.let { vm.openCard(it) }
            }
        }
        else -> dest
    }
}

/**
 * Capacity dialog over the admin groups screen for the group that the jump opened.
 */
@Composable
private fun AdminCapacity(vm: AdminViewModel, groupId: String?) {
    // Kept in saved state so that confirming or cancelling does not bring the dialog back on
    // recomposition.
    var open by rememberSaveable { mutableStateOf(true) }
    val state by vm.state.collectAsState()
    // Draws nothing when no group is open or the open group is a different one, e.g. when the
    // group id was not found among the loaded groups.
    val group = state.openGroup?.takeIf { it.id == groupId } ?: return
    if (open) {
        // Confirming saves the new capacity through the view model and closes the dialog;
        // cancelling only closes it.
        CapacityDialog(group, { vm.setCapacity(it); open = false }, { open = false })
    }
}

/** Форма нового клиента; при уходе пустая форма закрывается. */
private fun newClient(vm: AdminViewModel, sections: List<Section>, phone: String?): Section? {
    // Without a clients tile the view model is left untouched and the jump ends with the
    // not-in-app toast.
    val tile = tile(sections, CLIENTS_TITLE) ?: return null
    vm.closeCard()
    vm.openNewClient()
    // Only the digits of the searched phone are put into the form.
    if (phone != null) vm.editForm { it.copy(phone = phoneDigits(phone)) }
    return leaving(tile) {
        // The form is read when the user leaves, not when the jump runs. It is closed only if
        // child, parent name, year and comment are all blank; the phone is not checked, so a form
        // holding only the prefilled phone still closes.
        val form = vm.state.value.form
        if (form != null && form.child.isBlank() && form.parentName.isBlank() &&
            form.year.isBlank() && form.comment.isBlank()
        ) vm.closeNewClient()
    }
}

private fun staffTab(t: SearchTarget, vm: AdminViewModel, sections: List<Section>, go: SearchGo): Section? {
    // Admin tiles are found by their AdminSection title, so a role without that tile gets null.
    fun admin(section: AdminSection) = tile(sections, section.title)
    return when (t.tab) {
        "support" -> if (t.part == "own") tile(sections, "Техподдержка") else supportQueue(null, null, go)
        "journal" -> admin(AdminSection.Journal)
        "events" -> admin(AdminSection.Events)
        "groups" -> { vm.closeGroup(); tile(sections, GROUPS_TITLE) }
        "poolSettings" -> poolSettings(vm, sections, settingsPage(t.part))
        "receipts" -> admin(AdminSection.Receipts)
        "schedule" -> admin(AdminSection.Schedule)
        "register" -> admin(AdminSection.Register)
        "messages" -> admin(AdminSection.Notifications)
        "requests" -> inbox(vm, "pending", t.part ?: "all", "")
        "attention" -> admin(AdminSection.Attention)
        "chat" -> admin(AdminSection.Questions)?.let { tile ->
            val start = when (t.part) {
                "staff" -> 1
                "team" -> 2
                else -> 0
            }
            // Tab index: "staff" gives 1, "team" gives 2, anything else 0. The built section
            // copies only the tile's title and icon.
            Section(tile.title, tile.icon, content = { back -> AdminQuestionsScreen(vm, back, start) })
        }
        "hall" -> admin(AdminSection.Hall)
        "news" -> blog(sections, if (t.part == "articles") BlogPart.Articles else BlogPart.News)
        "certs" -> when (t.part) {
            "sickdone" -> admin(AdminSection.SickRestorations)
            "done" -> inbox(vm, "approved", "all", "")
            else -> inbox(vm, "pending", QUEUE_CERTS, "")
        }
        "money" -> admin(AdminSection.Money)
        "shoot" -> admin(AdminSection.ShootConsent)
        "today" -> if (t.part == "lanes") lanes(vm, sections) else admin(AdminSection.Sessions)
        "clients" -> tile(sections, CLIENTS_TITLE)
        "coaches" -> tile(sections, STAFF_TITLE)
        else -> null
    }
}

/**
 * Unknown or null parts give null, and then the pool settings open on their default page.
 */
private fun settingsPage(part: String?): SettingsPage? = when (part) {
    "timeline" -> SettingsPage.Timeline
    "prices" -> SettingsPage.Prices
    "info" -> SettingsPage.Info
    "rules" -> SettingsPage.Rules
    "directions" -> SettingsPage.Directions
    "checklist" -> SettingsPage.Checklist
    "closure" -> SettingsPage.Closures
    "coaches" -> SettingsPage.Coaches
    else -> null
}

private fun clients(vm: AdminViewModel, sections: List<Section>, query: String, card: String?): Section? {
    // Returns null before changing any view-model state when the clients tile is missing.
    val tile = tile(sections, "Клиенты") ?: return null
    // Запрос и карточка — в общий список клиентов.
    vm.setQuery(query); vm.search(query, "any"); if (card != null) vm.openCard(card) else vm.closeCard()
    // Уходя из раздела — сбрасываем открытую карточку и запрос.
    return leaving(tile) { vm.closeCard(); vm.setQuery(""); vm.search("", "any") }
}

/** «Входящие» — очередь заявок с заданным статусом, типом и запросом. */
private fun inbox(vm: AdminViewModel, status: String, kind: String, query: String): Section {
    // Kind and query are set for every status; only the archive handling depends on the status.
    vm.setQueueKind(kind); vm.setQueueQuery(query)
    // Pending and returned requests are in the live queue, so the archive is closed; any other
    // status, such as "approved" or "rejected", is looked up in the archive.
    if (status == "pending" || status == "returned") vm.closeArchive()
    else {
        // Read before the filters change, because a search is only repeated when the archive was
        // already open.
        val refresh = vm.state.value.archiveMode
        vm.setArchiveQuery(query)
        vm.setQueueStatus(status)
        if (refresh) vm.searchArchive()       // архив уже открыт — перезапрашиваем с новым фильтром
    }
    // При уходе очередь возвращается к исходному виду.
    return leaving(Section(INBOX_TITLE, Res.drawable.ic_tray, content = { back ->
        AdminCertificatesScreen(vm, back)
    })) { vm.closeArchive(); vm.setQueueKind("all"); vm.setQueueQuery(""); vm.setArchiveQuery("") }
}

/** Занятия на сегодня с раскладкой по дорожкам. */
private fun lanes(vm: AdminViewModel, sections: List<Section>): Section? {
    // Uses the sessions tile only for its title and icon; the section itself is built here,
    // without the tile's badge.
    val tile = tile(sections, AdminSection.Sessions.title) ?: return null
    return Section(tile.title, tile.icon, content = { back ->
        val lanes = poolViewModel { pool -> PoolWeekViewModel(pool.api, pool.session) }
        val sessions = poolViewModel { pool -> SessionsViewModel(pool.api) }
        OnEnter { val day = today(); lanes.reveal(day, null); sessions.openDay(day) }
        AdminSectionScreen(AdminSection.Sessions, vm, onBack = back)
    })
}

/**
 * Returns null when this role has no pool settings tile.
 */
private fun poolSettings(vm: AdminViewModel, sections: List<Section>, page: SettingsPage?): Section? {
    val tile = tile(sections, AdminSection.PoolSettings.title) ?: return null
    // Значок плитки сохраняется.
    return Section(tile.title, tile.icon, badge = tile.badge, content = { back ->
        val settings = poolViewModel { pool -> PoolSettingsViewModel(pool.api) }
        OnEnter { page?.let(settings::openPage) }    // сразу открываем нужную страницу настроек
        AdminSectionScreen(AdminSection.PoolSettings, vm, onBack = back)
    })
}

/** Блог на нужной вкладке; если плитки блога нет — null. */
private fun blog(sections: List<Section>, part: BlogPart): Section? {
    // The blog section takes the tile's title and icon and opens BlogScreen on the requested part.
    val tile = tile(sections, "Блог") ?: return null
    return Section(tile.title, tile.icon, content = { back -> BlogScreen(back, part) })
}

/** Очередь техподдержки; если задан [t] — сразу открывается его диалог. */
private fun supportQueue(t: SearchTarget?, name: String?, go: SearchGo): Section =
    Section("Техподдержка", Res.drawable.ic_support, content = { back ->
        val support = poolViewModel { pool -> SupportViewModel(pool.api) }
        val state by support.state.collectAsState()
        LaunchedEffect(state.message) {
            // Each support message is shown once as a toast and then cleared, so the effect keyed
            // on it does not show it again.
            state.message?.let { go.toast(it); support.clearMessage() }
        }
        OnEnter {
            // enter runs before openThreadOf, and a thread is opened only when the target carries
            // an id, using the hit title as the name and the guest flag.
            support.enter()
            t?.id?.let { support.openThreadOf(it, name, t.guest) }
        }
        SupportInboxScreen(support, back)
    })

/** Переход из поиска для тренера. */
fun coachSearchJump(hit: SearchHit, vm: CoachViewModel, requests: CoachRequestsViewModel,
                    sections: List<Section>, go: SearchGo) {
    val t = hit.target
    val dest = when (t.kind) {
        "parent" -> myGroups(vm, requests, sections, t.groupId)
        "athlete" -> {
            // A register athlete hit switches to the inbox tab and returns, so openOr and
            // coachAction are not called.
            if (t.tab == "register") { go.tab(INBOX_TAB); return }
            myGroups(vm, requests, sections, t.groupId)
        }
        "profile" -> { go.profile(); return }
        "tab" -> when (t.tab) {
            "coachreq" -> tile(sections, "Добавить ребёнка")
            "register" -> tile(sections, "Журнал")
            "messages" -> tile(sections, "Уведомления")
            "mygroups" -> tile(sections, "Мои группы")
            "coachProfile" -> tile(sections, "Анкета")
            "handover" -> tile(sections, "Передачи")
            "today" -> { go.tab(INBOX_TAB); return }
            "coachChat" -> coachChats(vm, sections, t.part)
            else -> null
        }
        "group" -> myGroups(vm, requests, sections, t.id)
        "request" -> tile(sections, "Добавить ребёнка")
        else -> null
    }
    // As in the staff jump, the action wrapper applies only to a found destination.
    openOr(go, dest?.let { coachAction(it, hit, vm, go) })
}

private fun coachAction(dest: Section, hit: SearchHit, vm: CoachViewModel, go: SearchGo): Section {
    val t = hit.target
    return when (t.action) {
        "capacity" -> withOverlay(dest) { CoachCapacity(vm, t.id) }
        // после смены учётных данных обновляем состав группы
        "phone_change", "password_reset" -> withAccountDialog(dest, t, hit.phone, go) {
            // Reloads the group's members so the changed phone or account shows in the list;
            // nothing is reloaded when the target has no group id.
            t.groupId?.let { vm.loadMembers(it, true) }
        }
        else -> dest
    }
}

@Composable
private fun CoachCapacity(vm: CoachViewModel, groupId: String?) {
    // Saved state keeps the dialog closed after it is confirmed or dismissed.
    var open by rememberSaveable { mutableStateOf(true) }
    val state by vm.state.collectAsState()
    // только своя группа (или любая, если свой id ещё неизвестен)
    val group = state.myGroups.firstOrNull { it.id == groupId }
        ?.takeIf { state.myId == null || it.coachId == state.myId } ?: return
    if (open) {
        // Capacity is saved with the id of the group found in state, not the raw target id.
        CapacityDialog(group, { vm.setCapacity(group.id, it); open = false }, { open = false })
    }
}

private fun myGroups(vm: CoachViewModel, requests: CoachRequestsViewModel, sections: List<Section>,
                     groupId: String?): Section? {
    // The group id is passed to the groups screen, which opens that group. Signing a child up from
    // a group opens the requests form inside CoachSignupHost.
    val tile = tile(sections, "Мои группы") ?: return null
    return Section(tile.title, tile.icon, content = { back ->
        CoachSignupHost(requests) {
            CoachMyGroupsScreen(vm, back, { group -> requests.openForm(group) }, groupId)
        }
    })
}

private fun coachChats(vm: CoachViewModel, sections: List<Section>, part: String?): Section? {
    val tile = tile(sections, "Чаты") ?: return null
    // Maps the chat part to the starting tab; null or unknown parts open the hub.
    val start = when (part) {
        "support" -> CoachChatPart.Support
        "team" -> CoachChatPart.Coaches
        "staff" -> CoachChatPart.Admin
        else -> CoachChatPart.Hub
    }
    // Built from the tile's title and icon only, so the tile's badge is not carried over.
    return Section(tile.title, tile.icon, content = { back -> CoachChatScreen(vm, back, start) })
}

/** Переход из поиска для техподдержки. */
fun supportSearchJump(hit: SearchHit, vm: SupportViewModel, sections: List<Section>, go: SearchGo) {
    // Account actions are checked before kind and open a dialog over the support tile; with no
    // support tile, the toast is shown.
    val t = hit.target
    // Сброс пароля и смена телефона найденного человека — окном поверх очереди.
    val section = if (t.action in ACCOUNT_ACTIONS) tile(sections, "Техподдержка")?.let { withAccountDialog(it, t, hit.phone, go) }
    else when (t.kind) {
        "support" -> tile(sections, "Техподдержка")?.let { dest -> Section(dest.title, dest.icon, dest.badge,
            onOpen = { vm.enter(); t.id?.let { vm.openThreadOf(it, hit.title, t.guest) } },
            content = dest.content) }
        "profile" -> { go.profile(); return }
        "tab" -> when (t.tab) {
            "support" -> tile(sections, "Техподдержка")
            "messages" -> tile(sections, "Уведомления")
            else -> null
        }
        else -> null
    }
    // Support hits never change view-model state before opening; a support thread is opened
    // through the section's onOpen, while its content is reused from the tile.
    openOr(go, section)
}

/** Бухгалтер: оплаты и чеки открываются в кабинете на сайте. */
fun accountantSearchJump(hit: SearchHit, sections: List<Section>, go: SearchGo) {
    val t = hit.target
    when {
        // Profile hits open the profile directly and skip openOr.
        t.kind == "profile" -> go.profile()
        t.kind == "tab" && t.tab == "messages" -> openOr(go, tile(sections, "Уведомления"))
        // This branch does not check kind, so any target whose tab is money or receipts opens the
        // site page, with the tab name appended after "#".
        t.tab == "money" || t.tab == "receipts" -> openUrl("https://pool-office.example/office/#" + t.tab)
        else -> openOr(go, tile(sections, "Бухгалтерия"))
    }
}

/** Переход из поиска для редактора: блог и уведомления. */
fun editorSearchJump(hit: SearchHit, sections: List<Section>, go: SearchGo) {
    // The editor handles only blog and notification targets; everything else gives null and ends
    // with the not-in-app toast.
    val t = hit.target
    val section = when (t.kind) {
        "article" -> blog(sections, BlogPart.Articles)
        "profile" -> { go.profile(); return }
        "tab" -> when (t.tab) {
            "messages" -> tile(sections, "Уведомления")
            "news" -> blog(sections, if (t.part == "articles") BlogPart.Articles else BlogPart.News)
            else -> null
        }
        "news" -> blog(sections, BlogPart.News)
        else -> null
    }
    // A missing blog or notifications tile also ends with the not-in-app toast.
    openOr(go, section)
}
