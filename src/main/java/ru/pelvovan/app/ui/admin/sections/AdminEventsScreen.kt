/*
 * Drives the events admin from its own EventsViewModel in two modes chosen by state.open: with no
 * open event it lists all events, otherwise it shows one event's details, actions and roster. Back
 * first closes an open event and only then leaves the screen. Local flags control three dialogs:
 * the event form, the delete confirmation and the child sign-up. The form is bracketed by
 * vm.startCover before it opens and vm.endCover on close, so cover state lives in the view model
 * while the form is shown. The sign-up picker loads children straight from the API's pay matrix.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.EventForm
import ru.pelvovan.app.data.remote.EventMember
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.payMatrix
import ru.pelvovan.app.data.remote.StaffEvent
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.ui.admin.AdminViewModel

/** «Мероприятия»: список, форма с обложкой, состав с оплатой и квитанции. */
@Composable
fun AdminEventsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val vm: EventsViewModel = poolViewModel { EventsViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()
    val open = state.open
    PoolBackHandler(onBack = if (open != null) vm::closeEvent else onBack)
    // Форма: null — закрыта; событие null внутри — новое мероприятие.
    var editing by remember { mutableStateOf<Pair<StaffEvent?, Unit>?>(null) }
    var deleting by remember { mutableStateOf(false) }
    var signing by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            if (open == null) {
                item("head") {
                    Column(Modifier.padding(horizontal = poolScreenPadding)) {
                        ScreenHeader("Мероприятия", onBack = onBack)
                        // A new event starts cover state with no id; the «Изменить» button passes
                        // the event's coverId instead.
                        PoolButton("+ Мероприятие", { vm.startCover(null); editing = null to Unit })
                    }
                }
                when {
                    // Loading and error placeholders show only when there are no items, so a
                    // refresh, even a failed one, keeps the existing list visible.
                    state.loading && state.items.isEmpty() -> item("loading", content = ComposableSingletonsAdminEventsScreenKt.eventsLoadingItem)
                    state.error != null && state.items.isEmpty() -> item("error") {
                        ErrorState(title = "Не удалось загрузить мероприятия", text = state.error, onRetry = vm::refresh)
                    }
                    state.items.isEmpty() -> item("empty", content = ComposableSingletonsAdminEventsScreenKt.emptyEventsItem)
                    else -> items(state.items, key = { it.id }) { e ->
                        Column(Modifier.fillMaxWidth().clickable { vm.openEvent(e) }.padding(horizontal = poolScreenPadding, vertical = 10.dp)) {
                            Text(e.title, fontSize = 16.sp)
                            Text(eventLine(e), color = neutral700, fontSize = 13.sp)
                        }
                    }
                }
                item("end", content = ComposableSingletonsAdminEventsScreenKt.eventsBottomSpacerItem)
            } else {
                item("event") {
                    Column(Modifier.padding(horizontal = poolScreenPadding)) {
                        ScreenHeader(open.title, subtitle = eventLine(open), onBack = vm::closeEvent)
                        open.details?.let { Text(it, fontSize = 14.sp) }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            PoolButton("Изменить", { vm.startCover(open.coverId); editing = open to Unit }, PoolButtonVariant.Secondary)
                            PoolButton("Записать", { signing = true }, PoolButtonVariant.Secondary)
                            // Event-wide receipts pass no member, unlike the per-member
                            // «Квитанция» button in MemberRow.
                            PoolButton("Квитанции", { vm.receipts(open, null) }, PoolButtonVariant.Ghost)
                            PoolButton("Удалить", { deleting = true }, PoolButtonVariant.Ghost)
                        }
                        // In the event view, errors appear as plain text under the actions instead
                        // of replacing the roster.
                        state.error?.let { Text(it, color = neutral700) }
                    }
                }
                when {
                    // The waiting item shows only while the roster loads with nobody in it yet; a
                    // loaded empty roster shows the "nobody" item.
                    state.rosterLoading && state.members.isEmpty() -> item("wait", content = ComposableSingletonsAdminEventsScreenKt.rosterLoadingItem)
                    state.members.isEmpty() -> item("nobody", content = ComposableSingletonsAdminEventsScreenKt.emptyRosterItem)
                    else -> items(state.members, key = { it.id }) { m -> MemberRow(open, m, vm) }
                }
                item("end", content = ComposableSingletonsAdminEventsScreenKt.rosterBottomSpacerItem)
            }
        }
        PoolToastHost(message = state.message, onShown = vm::clearMessage)
    }

    // The pair's first component is the event being edited, or null for a new one; closing ends
    // cover state before the form disappears.
    editing?.let { (event, _) -> EventFormDialog(event, state, vm) { vm.endCover(); editing = null } }
    // Both dialogs also need an open event, so they vanish if the event is closed underneath them.
    if (deleting && open != null) {
        PoolDialog("Удалить «${open.title}»?", { deleting = false }, {
            PoolButton("Отмена", { deleting = false }, PoolButtonVariant.Secondary)
            // Deletion is requested and the dialog is closed at once, without waiting for the
            // result.
            PoolButton("Удалить", { vm.delete(open.id); deleting = false }, destructive = true)
        }) {
            Text("Записи на мероприятие уйдут вместе с ним.", color = neutral700)
        }
    }
    if (signing && open != null) {
        val api = LocalPool.current.api
        // Дети бассейна — из сетки оплат: в ней все, кто числится в группах.
        var attempt by remember { mutableStateOf(0) }
        // value is reset to null first, so a retry clears the previous outcome; runCatching turns
        // a failed request into a Result whose exception selects the error dialog.
        val kids by produceState<Result<List<MoneyRow>>?>(null, attempt) { value = null; value = runCatching { api.payMatrix().items } }
        val failure = kids?.exceptionOrNull()
        // Only a failed load opens the error dialog; while loading, kids is null and the picker
        // opens with no rows.
        if (failure != null) {
            PoolDialog("Записать на «${open.title}»", { signing = false }, {
                PoolButton("Отмена", { signing = false }, PoolButtonVariant.Secondary)
            }) {
                // The readable message is produced inside a produceState keyed on the failure, so
                // it is null until computed and is recomputed for each new failure.
                val why by produceState<String?>(null, failure) { value = failure.userMessage() }
                ErrorState(title = "Не удалось загрузить детей", text = why, onRetry = { attempt++ })
            }
        } else ChildPickerDialog(
            title = "Записать на «${open.title}»",
            subtitle = "Найдите ребёнка по фамилии или номеру.",
            confirmText = "Записать",
            rows = kids?.getOrNull().orEmpty(),
            onConfirm = { row -> vm.signUp(open.id, row.athleteId); signing = false },
            onDismiss = { signing = false },
        )
    }
    // Any file set in state.viewing opens in FileViewer until it is closed via closeFile.
    state.viewing?.let { FileViewer(it, vm::closeFile) }
}

/**
 * Builds the grey summary line and skips absent parts. An end date, price «1500», 10 signed, 7
 * paid and an inactive event give «<start> – <end> · 1500 ₽ · записано 10, оплатили 7 · скрыто»;
 * without an end date or price those pieces drop out.
 */
private fun eventLine(e: StaffEvent): String = listOfNotNull(
    formatDate(e.startsOn) + (e.endsOn?.let { " – ${formatDate(it)}" } ?: ""),
    e.price?.let { "$it ₽" },
    "записано ${e.signed}, оплатили ${e.paid}",
    "скрыто".takeIf { !e.active },
).joinToString(" · ")

/**
 * The payment button toggles: an unpaid member (paidAt null) sends true to setPaid, a paid one
 * sends false, and the label flips to «Снять оплату».
 */
@Composable
private fun MemberRow(event: StaffEvent, m: EventMember, vm: EventsViewModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 8.dp)) {
        Text(m.athleteName, fontSize = 16.sp)
        Text(
            listOfNotNull(m.groupName, m.contactName, m.contactPhone, m.paidAt?.let { "оплачено ${formatDate(it)}" }).joinToString(" · "),
            color = neutral700, fontSize = 13.sp,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PoolButton(if (m.paidAt != null) "Снять оплату" else "Оплачено", { vm.setPaid(event.id, m, m.paidAt == null) }, PoolButtonVariant.Secondary)
            PoolButton("Квитанция", { vm.receipts(event, m) }, PoolButtonVariant.Ghost)
            // «Убрать» signs the athlete out of the event by id, without a confirmation.
            PoolButton("Убрать", { vm.signOut(event.id, m.athleteId) }, PoolButtonVariant.Ghost)
        }
    }
}

/** Форма мероприятия: название, даты, цена, описание и обложка. */
@Composable
private fun EventFormDialog(event: StaffEvent?, state: EventsState, vm: EventsViewModel, onClose: () -> Unit) {
    // Fields are seeded once from the event, or left empty for a new one, and keep local edits
    // until the dialog leaves composition.
    var title by remember { mutableStateOf(event?.title.orEmpty()) }
    var starts by remember { mutableStateOf(event?.startsOn.orEmpty()) }
    var ends by remember { mutableStateOf(event?.endsOn.orEmpty()) }
    var price by remember { mutableStateOf(event?.price.orEmpty()) }
    var details by remember { mutableStateOf(event?.details.orEmpty()) }
    val cover = state.cover
    // A cancelled pick yields null and is ignored; a picked file goes to vm.pickCover.
    val pick = rememberFilePicker { picked -> picked?.let(vm::pickCover) }
    PoolDialog(if (event == null) "Новое мероприятие" else "Мероприятие", onClose, {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
        // Save is enabled only with a non-blank title, a non-blank start date and no cover upload
        // running. Price keeps digits only: «1 500 ₽» becomes 1500, while an empty field or a
        // digit run too large for Int gives null.
        PoolButton("Сохранить", {
            val form = EventForm(
                title = title.trim(), startsOn = starts, endsOn = ends.ifBlank { null },
                price = price.filter(Char::isDigit).toIntOrNull(), details = details.ifBlank { null },
                coverId = cover?.id,
            )
            // The request is sent and the dialog closed at once, which also calls endCover through
            // onClose.
            if (event == null) vm.create(form) else vm.edit(event.id, form)
            onClose()
        }, enabled = title.isNotBlank() && starts.isNotBlank() && cover?.uploading != true)
    }) {
        PoolField(title, { title = it }, "Название", modifier = Modifier.fillMaxWidth())
        DateField(starts, { starts = it }, "Начало")
        DateField(ends, { ends = it }, "Конец")
        PoolField(price, { price = it }, "Цена, ₽", modifier = Modifier.fillMaxWidth())
        PoolField(details, { details = it }, "Описание", modifier = Modifier.fillMaxWidth())
        // The preview appears only once the cover state holds a bitmap.
        cover?.bitmap?.let { Image(it, null, Modifier.fillMaxWidth().height(140.dp)) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PoolButton(if (cover?.uploading == true) "Загружаем…" else "Обложка", pick, PoolButtonVariant.Secondary)
            // Removing the cover is offered only when the cover has an id.
            if (cover?.id != null) PoolButton("Убрать обложку", vm::dropCover, PoolButtonVariant.Ghost)
        }
    }
}
