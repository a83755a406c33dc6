/*
 * Builds the client home area. clientSections creates one ClientViewModel and hands it to every
 * section screen, so they all read and change the same ClientState. inboxItems derives a to-do
 * list from that state. The home screen renders it with buttons whose dialogs are driven by
 * MutableState holders passed down into LazyListScope builders. Small pure helpers decide who may
 * fix a returned request and when late or absence warnings are allowed, comparing times as
 * instants rather than text.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.Section
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptItem
import ru.pelvovan.app.data.remote.ReviewCard
import ru.pelvovan.app.data.remote.Visit
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_calendar
import ru.pelvovan.app.resources.ic_camera
import ru.pelvovan.app.resources.ic_chart_bar
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_doc
import ru.pelvovan.app.resources.ic_medal
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_notebook
import ru.pelvovan.app.resources.ic_people
import ru.pelvovan.app.resources.ic_receipt
import ru.pelvovan.app.resources.ic_tray

/** Разделы домашнего экрана клиента; все экраны работают с одной моделью кабинета. */
@Composable
fun clientSections(): List<Section> {
    // Obtained through poolViewModel, and the single instance is handed to every section below.
    val vm = poolViewModel { ClientViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()
    // Only the first section carries a badge: the number of inbox items in the current state.
    val inbox = inboxItems(state).size
    // The wrapping below replaces onOpen for every section, including those built without one,
    // whose null handler is then skipped. Documents open only when a child is selected, and its
    // back action closes them before navigating.
    return listOf(
        Section("Главное", Res.drawable.ic_tray, inbox, onOpen = vm::refresh) { back -> ClientHomeScreen(vm, back) },
        Section("Прогресс", Res.drawable.ic_chart_bar, onOpen = vm::loadVisits) { back -> ClientProgressScreen(vm, back) },
        Section("Сообщения", Res.drawable.ic_chat_circle, onOpen = vm::openChat) { back -> ClientMessagesScreen(vm, back) },
        Section("Уведомления", Res.drawable.ic_megaphone, onOpen = vm::loadNotifications) { back -> ClientNotificationsScreen(vm, back) },
        Section("Квитанции", Res.drawable.ic_receipt, onOpen = vm::refresh) { back -> ClientReceiptsScreen(vm, back) },
        Section("Документы", Res.drawable.ic_doc, onOpen = { state.selected?.let(vm::openDocuments) }) { back ->
            ClientDocumentsScreen(vm, { vm.closeDocuments(); back() })
        },
        Section("Мероприятия", Res.drawable.ic_calendar) { back -> ClientEventsScreen(vm, back) },
        Section("Фото и видео", Res.drawable.ic_camera, onOpen = vm::loadMedia) { back ->
            ClientMediaScreen(vm, back); PoolToastHost(state.notice ?: state.error, vm::noticeSeen)
        },
        Section("Успехи", Res.drawable.ic_medal) { back -> ClientAwardsScreen(vm, back) },
        Section("Второй родитель", Res.drawable.ic_people) { back ->
            ClientGuardiansScreen(vm, back); PoolToastHost(state.notice ?: state.error, vm::noticeSeen)
        },
        Section("Памятка", Res.drawable.ic_notebook) { back -> ClientMemoScreen(back) },
    // Открытый раздел начинает без сообщений прежнего.
    ).map { s -> Section(s.title, s.icon, s.badge, { vm.noticeSeen(); s.onOpen?.invoke() }, s.backTo, s.content) }
}

/** Что клиенту сделать сейчас: справки, квитанции, возвращённые заявки, отработки, перерасчёты. */
fun inboxItems(state: ClientState): List<InboxItem> = state.athletes.filter { !it.isSelf }.flatMap { a ->
    val info = state.infoOf(a)
    // Self entries are filtered out above. For each child, items are added in a fixed order:
    // certificate, returned request, each unpaid receipt, makeups, then recalculation, so the home
    // list follows this order child by child.
    buildList {
        // Справка нужна, пока её нет или она истекает в ближайшие две недели.
        val validTo = a.certValidTo
        // A null certRequired counts as required; only an explicit false skips the
        // missing-certificate item. A known end date is still checked even when certRequired is
        // false.
        if (a.certRequired != false && validTo == null) {
            add(InboxItem(InboxKind.CertMissing, "Нужна справка: ${a.firstName}", "без неё в воду не пустят", a))
        } else if (validTo != null && validTo < shiftDays(today(), 14)) {
            add(InboxItem(InboxKind.CertExpiring, "Справка истекает: ${a.firstName}", "действует до ${formatDate(validTo)}", a))
        }
        // Only the first returned request for this child is reported, even if there are several.
        returnedOf(state, a.id)?.let { r ->
            add(InboxItem(InboxKind.Returned, "Заявка вернулась: ${a.firstName}", r.note, a))
        }
        // One item per unpaid receipt. The receipt and its disputed flag travel with the item for
        // the buttons built later.
        info.receipts.items.filter { it.paidAt == null }.forEach { r ->
            add(InboxItem(InboxKind.Receipt, "Квитанция: ${a.firstName}", "${r.period} · ${money(r.amount)}", a, r, r.disputed))
        }
        if (info.makeups.isNotEmpty()) {
            add(InboxItem(InboxKind.Makeup, "Можно отработать: ${a.firstName}", "пропусков к отработке: ${info.makeups.size}", a))
        }
        // A recalculation with no offers adds nothing. Otherwise each offer becomes a
        // lessons-and-amount part, and the parts are joined with a dot separator.
        info.recalc?.takeIf { it.items.isNotEmpty() }?.let {
            add(InboxItem(InboxKind.Recalc, "Перерасчёт по справке: ${a.firstName}", it.items.joinToString(" · ") { o -> "${o.lessons} зан., ${money(o.amount)}" }, a))
        }
    }
}

/** Возвращённая заявка ребёнка, если есть. */
internal fun returnedOf(state: ClientState, athleteId: String): ReturnedRequest? =
    state.requests.firstOrNull { it.athleteId == athleteId && it.status == "returned" }
        ?.let { ReturnedRequest(it.id, it.kind, athleteId, it.reviewNote, it.groupId, it.groupName) }

/** Исправить возвращённую заявку может только тот, кто её подавал: не второй родитель. */
internal fun canFixReturned(state: ClientState, athlete: Athlete, returned: ReturnedRequest): Boolean =
    !athlete.guarded && state.requests.any { it.id == returned.id && it.status == "returned" }

/** Кто исправит заявку, если не вы. */
internal fun returnedFixer(athlete: Athlete, returned: ReturnedRequest): String =
    "Заявку исправит основной родитель" + (athlete.mainParent?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: "") + "."

/** Предупредить об опоздании можно от трёх часов до начала и до конца первых 15 минут. */
internal fun canWarnLate(startsAt: String, now: String): Boolean {
    // OffsetDateTime.parse requires an explicit offset or Z in the string; text without one
    // throws.
    val start = instant(startsAt)
    val at = instant(now)
    // Both bounds are inclusive. For a start of 18:00+07:00, a now of 15:00 or 18:15 at the same
    // offset gives true, while 14:59 or 18:16 gives false.
    return !at.isBefore(start.minusSeconds(180 * 60)) && !at.isAfter(start.plusSeconds(15 * 60))
}

/** «Не придём» — только до начала тренировки. */
internal fun canWarnAbsent(startsAt: String, now: String): Boolean = instant(now).isBefore(instant(startsAt))

/** Начало тренировки моментом: дата и время бассейна (Новосибирск, UTC+7). */
internal fun visitStart(v: Visit): String = "${v.date}T${v.startsAt ?: "00:00"}:00+07:00"

// Время со смещением («…+07:00» от сервера, «…Z» от часов) сравнивается как момент, не как строка.
private fun instant(iso: String): java.time.Instant = java.time.OffsetDateTime.parse(iso).toInstant()

/** Главное: входящие, дети и ближайшие тренировки. */
@Composable
fun ClientHomeScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The dialog holders are kept as MutableState objects rather than delegates because inboxList,
    // a LazyListScope extension, must receive them and set them.
    val certKind = remember { mutableStateOf<CertKind?>(null) }
    val certFor = remember { mutableStateOf<Athlete?>(null) }
    val qrFor = remember { mutableStateOf<Pair<Athlete, ReceiptItem>?>(null) }
    val disputeFor = remember { mutableStateOf<Pair<Athlete, ReceiptItem>?>(null) }
    val slotsFor = remember { mutableStateOf<Athlete?>(null) }
    val askPrefill = remember { mutableStateOf<String?>(null) }
    // These two are set only inside this function, so delegated vars are enough.
    var removing by remember { mutableStateOf<Athlete?>(null) }
    var planFor by remember { mutableStateOf<Athlete?>(null) }
    // Loads visits once when the screen enters composition; pull-to-refresh calls refresh instead.
    LaunchedEffect(Unit) { viewModel.loadVisits() }
    // The effect reruns whenever fileSent changes and acts only when it is true. It then closes
    // the certificate dialog and calls sendingSeen.
    LaunchedEffect(state.fileSent) { if (state.fileSent) { certFor.value = null; viewModel.sendingSeen() } }
    PoolRefreshBox(refreshing = state.loading, onRefresh = viewModel::refresh) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) { ScreenHeader("Главное", onBack = onBack) }
            }
            item { ScreenError(state.error) }
            state.notice?.let { n -> item { Column(Modifier.padding(horizontal = poolScreenPadding)) { NoteText(n, ink) } } }
            // Order on screen: inbox, upcoming visits, review cards, then the children list.
            inboxList(inboxItems(state), viewModel, certKind, certFor, qrFor, disputeFor, slotsFor, askPrefill)
            visitsList(state.visits, viewModel)
            reviewsList(state.reviews, viewModel)
            item { SectionKicker("Дети", modifier = Modifier.padding(horizontal = poolScreenPadding)) }
            state.athletes.forEach { a ->
                item(key = "child-${a.id}") {
                    Row(Modifier.fillMaxWidth().poolBlock()) {
                        Column(Modifier.weight(1f)) {
                            Text(a.fullName, color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                            NoteText(a.groups.orEmpty().joinToString { it.name }.ifBlank { "без группы" })
                            if (a.guarded) GuardedNote(a)
                        }
                        // The plan button needs at least one group to plan against. The remove
                        // button is hidden for guarded children and for the client's own entry.
                        if (!a.groups.isNullOrEmpty()) {
                            // planFor opens the dialog immediately while loadPlan fetches, so
                            // PlanDialog renders from whatever state holds at that moment.
                            PoolButton(text = "План", onClick = { planFor = a; viewModel.loadPlan(a.id) }, variant = PoolButtonVariant.Secondary, compact = true)
                        }
                        if (!a.guarded && !a.isSelf) {
                            PoolButton(text = "Убрать", onClick = { removing = a }, variant = PoolButtonVariant.Ghost, compact = true)
                        }
                    }
                }
            }
            item(content = clientScreensSpacerItem)
        }
    }
    // Read here so the dialog gets the kind chosen by the inbox button. With none chosen, it falls
    // back to ENTEROBIASIS.
    val kind = certKind.value
    certFor.value?.let { child ->
        CertificateDialog(
            kind = kind ?: CertKind.ENTEROBIASIS,
            athleteName = child.fullName,
            busy = state.sendingFile,
            estimate = state.certEstimate,
            sent = state.infoOf(child).certificates,
            onEstimate = { from, to -> viewModel.estimateCertificate(child.id, from, to) },
            onSend = { key, from, to, file -> viewModel.uploadCertificateFile(child, key, from, to, file) },
            onClose = { certFor.value = null; viewModel.clearEstimate() },
        )
    }
    // This dialog renders state.viewing itself, which is why the full-screen FileViewer at the end
    // is suppressed while qrFor is set.
    qrFor.value?.let { (athlete, receipt) ->
        PoolDialog(title = "QR для оплаты", onDismiss = { qrFor.value = null; viewModel.closeFile() }, actions = {
            PoolButton(text = "Готово", onClick = { qrFor.value = null; viewModel.closeFile() })
        }) {
            DialogText("${athlete.firstName} · ${receipt.period}", neutral700)
            QrBody(state.viewing, receipt.amount?.toDoubleOrNull()?.toLong() ?: 0L, "QR по этой квитанции ещё не выставлен", "Наведите банковское приложение: сумма и назначение подставятся сами.")
        }
    }
    // Sending needs non-blank text. The dialog is closed right after disputeReceipt is called,
    // without waiting for any result.
    disputeFor.value?.let { (athlete, receipt) ->
        var text by remember { mutableStateOf("") }
        PoolDialog(title = "Оспорить квитанцию", onDismiss = { disputeFor.value = null }, actions = {
            PoolButton(text = "Отмена", onClick = { disputeFor.value = null }, variant = PoolButtonVariant.Secondary)
            PoolButton(text = "Отправить", onClick = { viewModel.disputeReceipt(athlete, receipt, text); disputeFor.value = null }, enabled = text.isNotBlank())
        }) {
            DialogText("${athlete.firstName} · ${receipt.period}. Напишите, что не так, — администратор проверит.", neutral700)
            PoolField(value = text, onValueChange = { text = it }, label = "Что не так")
        }
    }
    slotsFor.value?.let { athlete ->
        PoolDialog(title = "Куда можно прийти", onDismiss = { slotsFor.value = null }, actions = {
            PoolButton(text = "Готово", onClick = { slotsFor.value = null })
        }) {
            // Null makeupSlots means still searching, while an empty list means none found; the
            // two cases show different lines.
            val slots = state.makeupSlots
            when {
                slots == null -> DialogText("Ищу свободные места…", neutral700)
                slots.isEmpty() -> DialogText("Свободных мест для ${nameGenitive(athlete.firstName)} сейчас нет — напишите администратору.", neutral700)
                else -> slots.forEach { s -> DialogText("${formatDate(s.date)}, ${s.startsAt} · ${s.groupName}") }
            }
        }
    }
    askPrefill.value?.let { prefill ->
        var text by remember(prefill) { mutableStateOf(prefill) }
        PoolDialog(title = "Написать администратору", onDismiss = { askPrefill.value = null }, actions = {
            PoolButton(text = "Отмена", onClick = { askPrefill.value = null }, variant = PoolButtonVariant.Secondary)
            PoolButton(text = "Отправить", onClick = { viewModel.ask(text, null); askPrefill.value = null }, enabled = text.isNotBlank())
        }) {
            PoolField(value = text, onValueChange = { text = it }, label = "Сообщение")
        }
    }
    // Removal goes through a confirmation dialog. removeChild is called and the dialog closed in
    // the same click.
    removing?.let { child ->
        PoolDialog(title = "Убрать ${nameAccusative(child.firstName)}?", onDismiss = { removing = null }, actions = {
            PoolButton(text = "Отмена", onClick = { removing = null }, variant = PoolButtonVariant.Secondary)
            PoolButton(text = "Убрать", onClick = { viewModel.removeChild(child); removing = null }, destructive = true)
        }, content = removeChildDialogBody)
    }
    planFor?.let { child -> PlanDialog(child, state, viewModel) { planFor = null } }
    // The fix dialog is driven by view model state rather than local state, so closeFix and
    // sendFix decide when it disappears.
    state.fix?.let { FixDialog(it, viewModel) }
    ClientPhotoConsentPrompt(viewModel)
    SecondParentAskHost(viewModel, state)
    // Any other opened file is shown full screen, but not while the QR dialog is open, since that
    // dialog displays the same file.
    state.viewing.takeIf { qrFor.value == null }?.let { file -> FileViewer(file, viewModel::closeFile) }
}

private fun LazyListScope.inboxList(
    items: List<InboxItem>,
    viewModel: ClientViewModel,
    certKind: MutableState<CertKind?>,
    certFor: MutableState<Athlete?>,
    qrFor: MutableState<Pair<Athlete, ReceiptItem>?>,
    disputeFor: MutableState<Pair<Athlete, ReceiptItem>?>,
    slotsFor: MutableState<Athlete?>,
    askPrefill: MutableState<String?>,
) {
    // With no items, only the empty item is emitted and the function returns, so no inbox heading
    // appears.
    if (items.isEmpty()) {
        item(content = clientScreensEmptyItem)
        return
    }
    item { SectionKicker("Входящие", modifier = Modifier.padding(horizontal = poolScreenPadding)) }
    items.forEach { inbox ->
        item {
            Column(Modifier.fillMaxWidth().poolBlock()) {
                Text(inbox.title, color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                inbox.subtitle?.let { NoteText(it) }
                FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    val variant = PoolButtonVariant.Secondary
                    Row {
                        // Each kind picks a helper that returns row content, which is invoked with
                        // this Row scope. The MutableState holders let the helpers open the home
                        // screen's dialogs.
                        when (inbox.kind) {
                            InboxKind.CertMissing, InboxKind.CertExpiring -> ClientHomeCertButton(inbox, variant, certKind, certFor)(this)
                            InboxKind.Receipt -> ClientHomeQrAndDisputeButtons(inbox, viewModel, variant, qrFor, disputeFor)(this)
                            InboxKind.Returned -> ClientHomeFixButton(inbox, viewModel, variant)(this)
                            InboxKind.Makeup -> ClientHomeSlotsAndAskButtons(inbox, viewModel, variant, slotsFor, askPrefill)(this)
                            // Recalculation items get the same slots and ask buttons as makeup
                            // items.
                            InboxKind.Recalc -> ClientHomeSlotsAndAskButtons(inbox, viewModel, variant, slotsFor, askPrefill)(this)
                        }
                    }
                }
            }
        }
    }
}

/** Ближайшие тренировки: «опоздаем» и «не придём». */
private fun LazyListScope.visitsList(visits: List<Visit>, viewModel: ClientViewModel) {
    // Any visit not done counts as upcoming, including canceled ones, and at most the first five
    // in list order are shown.
    val upcoming = visits.filter { it.status != "done" }.take(5)
    if (upcoming.isEmpty()) return
    item { SectionKicker("Ближайшие тренировки", modifier = Modifier.padding(horizontal = poolScreenPadding)) }
    upcoming.forEach { v ->
        item(key = "visit-${v.bookingId}") {
            // Taken at composition as an instant string ending in Z, so button visibility changes
            // only when the item recomposes.
            val now = java.time.Instant.now().toString()
            Column(Modifier.fillMaxWidth().poolBlock()) {
                Text("${v.athleteName} · ${formatDate(v.date)}, ${v.startsAt.orEmpty()}", color = ink, fontSize = 15.sp)
                if (v.status == "canceled") NoteText("предупредили: не придёт")
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The late button depends only on the time window, so it can appear for a
                    // canceled visit too. The absence button also requires that the visit is not
                    // already canceled.
                    if (canWarnLate(visitStart(v), now)) {
                        PoolButton(text = "Опоздаем на 10 мин", onClick = { viewModel.warnVisit(v, 10) }, variant = PoolButtonVariant.Secondary, compact = true)
                    }
                    if (v.status != "canceled" && canWarnAbsent(visitStart(v), now)) {
                        // Passing null instead of a minute count sends the absence warning.
                        PoolButton(text = "Не придём", onClick = { viewModel.warnVisit(v, null) }, variant = PoolButtonVariant.Ghost, compact = true)
                    }
                }
            }
        }
    }
    // The trailing gap is added only when the section is shown, because the function returns
    // earlier for an empty list.
    item { Spacer(Modifier.height(8.dp)) }
}

/** Исправить и снова отправить возвращённую заявку. */
@Composable
private fun FixDialog(form: FixForm, viewModel: ClientViewModel) {
    // Every field edit goes through editFix with a copy of the form, so the form lives in view
    // model state and this dialog just recomposes from it.
    PoolDialog(title = "Исправить заявку", onDismiss = viewModel::closeFix, actions = {
        PoolButton(text = "Отмена", onClick = viewModel::closeFix, variant = PoolButtonVariant.Secondary)
        PoolButton(text = if (form.sending) "Отправляю…" else "Отправить снова", onClick = viewModel::sendFix, enabled = !form.sending && !form.prefilling)
    }) {
        form.note?.takeIf { it.isNotBlank() }?.let { DialogText("«$it»", neutral700) }
        // Guarded forms hide the name fields and enrolled ones hide the birth year; the group
        // picker is shown in both cases.
        if (!form.guarded) {
            PoolField(value = form.lastName, onValueChange = { v -> viewModel.editFix { it.copy(lastName = v) } }, label = "Фамилия")
            PoolField(value = form.firstName, onValueChange = { v -> viewModel.editFix { it.copy(firstName = v) } }, label = "Имя")
            PoolField(value = form.middleName, onValueChange = { v -> viewModel.editFix { it.copy(middleName = v) } }, label = "Отчество")
            if (!form.enrolled) {
                // Keeps digits only, at most four of them: typing 19a875 leaves 1987.
                PoolField(value = form.year, onValueChange = { v -> viewModel.editFix { it.copy(year = v.filter(Char::isDigit).take(4)) } }, label = "Год рождения")
            }
        }
        // The picked group is marked Primary by matching its id against groupId.
        if (form.groups.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                form.groups.forEach { g ->
                    PoolButton(
                        text = g.name,
                        onClick = { viewModel.editFix { it.copy(groupId = g.id) } },
                        variant = if (g.id == form.groupId) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }
        }
        form.error?.let { DialogText(it, ru.pelvovan.app.core.design.magenta700) }
    }
}

/** Оценить тренера за прошедшую тренировку. */
private fun LazyListScope.reviewsList(reviews: List<ReviewCard>, viewModel: ClientViewModel) {
    // Each star button sends its rating at once with an empty comment; there is no separate
    // confirm step.
    reviews.forEach { r ->
        item(key = "review-${r.reviewId}") {
            Column(Modifier.fillMaxWidth().poolBlock()) {
                Text("Как прошла тренировка?", color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                // A blank createdAt is dropped along with null names before the parts are joined.
                NoteText(listOfNotNull(r.athleteName, r.coachName, r.createdAt.takeIf { it.isNotBlank() }?.let(::formatDate)).joinToString(" · "))
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    (1..5).forEach { stars ->
                        PoolButton(text = "$stars★", onClick = { viewModel.rateCoach(r.reviewId, stars, "") }, variant = PoolButtonVariant.Ghost, compact = true)
                    }
                }
            }
        }
    }
}

/**
 * Index 0 is a placeholder, so weekday 1 maps to the Monday label and 7 to the Sunday label.
 * getOrElse below turns any other number into an empty label.
 */
private val WEEKDAY_SHORT = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

/** План посещений: в какие дни своей группы ребёнок ходит. */
@Composable
private fun PlanDialog(child: Athlete, state: ClientState, viewModel: ClientViewModel, onClose: () -> Unit) {
    // Slots come only from loaded groups the child belongs to; a group missing from state.groups
    // contributes nothing.
    val groupIds = child.groups.orEmpty().map { it.id }
    val slots = state.groups.filter { it.id in groupIds }.flatMap { it.slots }
    // Ids of the slots the child is planned for, or an empty set when no plan is loaded.
    val planned = state.plans[child.id].orEmpty().map { it.id }.toSet()
    PoolDialog(title = "План посещений", onDismiss = onClose, actions = {
        PoolButton(text = "Готово", onClick = onClose)
    }) {
        DialogText("${child.firstName}: отметьте дни, в которые ходите, — тренер будет ждать.", neutral700)
        // No slots shows the loading line, which also covers a child whose groups have no slots at
        // all.
        if (slots.isEmpty()) DialogText("Расписание группы загружается…", neutral700)
        slots.forEach { slot ->
            Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                // For example, weekday 3 with shownTime 18:30 prints the Wednesday short name
                // followed by 18:30.
                Text("${WEEKDAY_SHORT.getOrElse(slot.weekday) { "" }} ${slot.shownTime}", color = ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // Label and variant both follow membership in planned; togglePlan flips that
                // membership in the view model.
                PoolButton(
                    text = if (slot.id in planned) "Хожу" else "Не хожу",
                    onClick = { viewModel.togglePlan(child.id, slot.id) },
                    variant = if (slot.id in planned) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                    compact = true,
                )
            }
        }
    }
}
