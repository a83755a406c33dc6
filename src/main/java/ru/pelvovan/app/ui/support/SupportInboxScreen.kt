/*
 * Builds the support staff's inbox: a tile with a waiting-count badge, and a screen that switches
 * between the thread list, one open thread and a form for writing first. All data and actions go
 * through one SupportViewModel. The tile obtains it and collects its state while the section list
 * is composed, so the badge follows waitingCount without the screen being opened, and opening the
 * tile calls enter. Small top-level helpers turn status codes, guest contacts and forward errors
 * into Russian text. A thread counts as a guest's when its guest flag is true or its kind is
 * "guest".
 */
package ru.pelvovan.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.Section
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SendSquare
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.SupportThread
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_support

/** Плитки техподдержки: очередь обращений (значок — сколько ждут ответа). */
@Composable
fun supportSections(): List<Section> {
    // The view model is created at the tile level, so the same instance feeds both the badge and
    // the screen.
    val vm = poolViewModel { SupportViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()
    return listOf(
        Section("Техподдержка", Res.drawable.ic_support, badge = state.waitingCount, onOpen = vm::enter) { back ->
            SupportInboxScreen(vm, back)
        },
    )
}

/** Гость пишет с сайта: ответ он увидит только по оставленному контакту. */
internal fun isGuest(thread: SupportThread): Boolean = thread.guest == true || thread.kind == "guest"

/** Телефон и почта гостя одной строкой. */
internal fun guestContactLine(phone: String?, contact: String?): String =
    listOfNotNull(phone?.takeIf { it.isNotBlank() }?.let(::formatPhone), contact?.takeIf { it.isNotBlank() })
        .joinToString(", ").ifBlank { "контакт не оставлен" }

/** Подтверждение ответа гостю. */
internal fun guestReplyWords(contact: String): String =
    "Ответ сохранён. Гость не в приложении — сообщите ему сами: $contact"

/** Подтверждение смены статуса обращения. */
internal fun supportStatusSetWords(status: String): String = "Статус: «${supportStatusTitle(status)}»"

/** Название статуса обращения. */
internal fun supportStatusTitle(status: String?): String = when (status) {
    "new" -> "Новое"
    "work" -> "В работе"
    "answered" -> "Отвечено"
    "done" -> "Отработано"
    else -> "Без статуса"
}

/** Причина, по которой обращение не передано администратору. */
internal suspend fun supportForwardError(e: Throwable): String = "Не передано: ${e.userMessage()}"

/** Статусы, которые ставит сотрудник поддержки. */
private val SET_STATUSES = listOf("new", "work", "done")

/** Аудитории рассылки поддержки. */
private val AUDIENCES = listOf("user" to "Одному", "clients" to "Клиентам", "coaches" to "Тренерам", "staff" to "Сотрудникам", "all" to "Всем")

/** Очередь техподдержки: список обращений, открытое обращение и «Написать первым». */
@Composable
fun SupportInboxScreen(viewModel: SupportViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var writing by remember { mutableStateOf(false) }
    val open = state.open
    // Сообщение показывается один раз, тостом, и не переходит в другое обращение.
    PoolToastHost(state.message, viewModel::clearMessage)
    // Order matters: the compose form covers everything, then comes an open thread, and only then
    // the list. Closing the form also calls writeClosed.
    when {
        writing -> SupportWrite(viewModel) { writing = false; viewModel.writeClosed() }
        open != null -> SupportThreadView(viewModel, open)
        else -> LazyColumn(Modifier.fillMaxSize()) {
            item {
                ScreenHeader("Техподдержка", subtitle = "ждут ответа: ${state.waitingCount}", onBack = onBack)
                Row(Modifier.padding(horizontal = poolScreenPadding), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Recipients are requested when the form opens, not beforehand.
                    PoolButton("Написать первым", { writing = true; viewModel.loadRecipients() }, variant = PoolButtonVariant.Secondary)
                    // Refresh reloads both the thread list and the waiting counter.
                    PoolButton("Обновить", { viewModel.refresh(); viewModel.loadWaiting() }, variant = PoolButtonVariant.Ghost)
                }
            }
            when {
                // The loading, error and empty rows replace the list only while no threads are
                // loaded, so a failed refresh keeps the old rows. When threads are present, none
                // of these branches adds anything.
                state.loading && state.threads.isEmpty() -> item(content = loadingItem)
                state.error != null && state.threads.isEmpty() -> item { ErrorState("Обращения не загрузились", state.error, viewModel::refresh) }
                state.threads.isEmpty() -> item(content = noQuestionsItem)
            }
            // clientId is the lazy key, so it must be unique across the list.
            items(state.threads, key = { it.clientId }) { thread -> ThreadRow(thread) { viewModel.openThread(thread) } }
            item(content = bottomSpacerItem)
        }
    }
    // The file viewer is drawn after the branch, so it stays on top of whichever view is showing.
    state.viewing?.let { FileViewer(it, viewModel::closeFile) }
}

@Composable
private fun ThreadRow(thread: SupportThread, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().poolBlock(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the formatted phone when the thread has no name.
            Text(thread.name ?: formatPhone(thread.phone), Modifier.weight(1f), color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
            // The waiting counter is shown only when it is above zero.
            if (thread.waiting > 0) Text("ждёт: ${thread.waiting}", color = magenta700, fontSize = 13.sp)
        }
        // supportStatusTitle never returns null, so the line always starts with a status. It falls
        // back to "Без статуса" for unknown codes. The kids line and the taker's name are skipped
        // when absent.
        Text(listOfNotNull(supportStatusTitle(thread.status), thread.kidsLine, thread.takenByName).joinToString(" · "), color = neutral700, fontSize = 13.sp)
        thread.lastBody?.let { Text(it, color = ink, fontSize = 14.sp, maxLines = 2) }
    }
}

@Composable
private fun SupportThreadView(viewModel: SupportViewModel, open: SupportThread) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Draft text and files are keyed by clientId, so opening another thread starts with an empty
    // draft. The forwarding dialog flag is not keyed.
    var text by remember(open.clientId) { mutableStateOf("") }
    var files by remember(open.clientId) { mutableStateOf<List<PickedFile>>(emptyList()) }
    var forwarding by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // A cancelled pick returns null and is ignored. At most six files are kept, matching the
    // attach button's limit. When sent turns true, the effect below also calls sentSeen, which
    // resets the flag so the next send can trigger it again.
    val pick = rememberFilePicker { picked -> if (picked != null && files.size < 6) files = files + picked }
    // после отправки поле и вложения очищаются
    LaunchedEffect(state.sent) { if (state.sent) { text = ""; files = emptyList(); viewModel.sentSeen() } }
    if (forwarding) {
        // Forwarding needs confirmation. Only the dialog's "Передать" button calls forward.
        PoolDialog(
            title = "Передать администратору?",
            onDismiss = { forwarding = false },
            actions = {
                PoolButton("Отмена", { forwarding = false }, variant = PoolButtonVariant.Secondary)
                PoolButton("Передать", { forwarding = false; viewModel.forward() })
            },
            content = forwardToChatDialogText,
        )
    }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f)) {
            item {
                val client = state.client
                // The title prefers the loaded client's name, then the thread's name, then its
                // formatted phone. The subtitle uses the status loaded for the open thread, not
                // the one from the list row.
                ScreenHeader(client?.name ?: open.name ?: formatPhone(open.phone),
                    subtitle = supportStatusTitle(state.threadStatus?.status), onBack = viewModel::closeThread)
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    // guestContactLine joins a formatted, non-blank phone and a non-blank contact
                    // with a comma. When both are missing or blank, it gives "контакт не
                    // оставлен".
                    if (isGuest(open)) Text("Гость: ${guestContactLine(open.phone, open.contact)}", color = neutral700, fontSize = 13.sp)
                    // For guests, the phone is paired with false and the contact with true. The
                    // flag picks the button caption and is passed to contactCopied. Blank values
                    // get no button.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Контакт гостя — в буфер: ответ ему передают сами.
                        if (isGuest(open)) listOfNotNull(open.phone?.let { formatPhone(it) to false }, open.contact?.let { it to true })
                            .filter { it.first.isNotBlank() }.forEach { (value, email) ->
                                PoolButton(if (email) "Скопировать почту" else "Скопировать номер",
                                    { clipboard.setText(AnnotatedString(value)); viewModel.contactCopied(email) },
                                    variant = PoolButtonVariant.Ghost, compact = true)
                            }
                        // SET_STATUSES holds new, work and done, so answered is never offered as a
                        // manual choice. The current status is left out, and every status button
                        // locks while a status change is running.
                        SET_STATUSES.filter { it != state.threadStatus?.status }.forEach { status ->
                            PoolButton(supportStatusTitle(status), { viewModel.setStatus(status) },
                                variant = PoolButtonVariant.Secondary, enabled = !state.statusBusy, compact = true)
                        }
                        // Only a client marked forwardable gets the forward button.
                        if (client?.forwardable == true) {
                            PoolButton("Передать администратору", { forwarding = true }, variant = PoolButtonVariant.Ghost,
                                enabled = !state.statusBusy, compact = true)
                        }
                    }
                    state.threadError?.let { Text(it, color = cyan700, fontSize = 14.sp) }
                }
            }
            // The loading row sits above the messages, which stay visible during a reload.
            if (state.threadLoading) item(content = secondaryLoadingItem)
            // Messages come from state.compose and are keyed by message id.
            items(state.compose, key = { it.id }) { SupportBubble(it, viewModel::openFile) }
            item(content = smallSpacerItem)
        }
        files.forEach { Text("Приложено: ${it.name}", Modifier.padding(horizontal = poolScreenPadding), color = neutral700, fontSize = 13.sp) }
        Row(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Input, attach and send are all disabled while a reply is being sent. Send also needs
            // either text or at least one file.
            PoolField(text, { text = it }, placeholder = "Ответ…", modifier = Modifier.weight(1f), singleLine = false, enabled = !state.sending)
            IconButton(onClick = pick, enabled = !state.sending && files.size < 6, content = attachPhotoIcon)
            SendSquare({ viewModel.reply(text, files) }, enabled = !state.sending && (text.isNotBlank() || files.isNotEmpty()))
        }
    }
}

@Composable
private fun SupportBubble(message: ChatMessage, onOpenFile: (String, String) -> Unit) {
    // Staff messages align to the right edge and client messages to the left. Without an author,
    // the caption names the side instead.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 4.dp),
        horizontalAlignment = if (message.fromStaff) Alignment.End else Alignment.Start,
    ) {
        Text(message.author ?: if (message.fromStaff) "Техподдержка" else "Клиент", color = neutral700, fontSize = 12.sp)
        // A blank body is not drawn, so a message with only an attachment shows just its button.
        if (message.body.isNotBlank()) Text(message.body, color = ink, fontSize = 15.sp, lineHeight = 20.sp)
        // Attachments open in the viewer with the fixed title "Вложение".
        message.attachmentId?.let { id ->
            PoolButton("Вложение", { onOpenFile(id, "Вложение") }, variant = PoolButtonVariant.Ghost, compact = true)
        }
    }
}

/** «Написать первым»: одному человеку или целой аудитории. */
@Composable
private fun SupportWrite(viewModel: SupportViewModel, onClose: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Audience key from AUDIENCES. "user" is the default and the only audience that needs a chosen
    // person.
    var to by remember { mutableStateOf("user") }
    var userId by remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    // When the view model reports writeDone, the form closes itself through onClose.
    LaunchedEffect(state.writeDone) { if (state.writeDone) onClose() }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            ScreenHeader("Написать первым", subtitle = state.recipients?.let { "всего ${it.all}" }, onBack = onClose)
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                // The segment items are the AUDIENCES keys, and each label is looked up by its
                // key. Because the items come from the same list, the lookup always finds a pair.
                PoolSegment(items = AUDIENCES.map { it.first }, selected = to, label = { k -> AUDIENCES.first { it.first == k }.second },
                    onSelected = { to = it })
                PoolField(text, { text = it }, label = "Сообщение", modifier = Modifier.fillMaxWidth(), singleLine = false)
                state.writeError?.let { Text(it, color = magenta700, fontSize = 14.sp) }
                // userId is sent only for the "user" audience, so a person chosen before switching
                // to a group audience is dropped. The button also waits for non-blank text and,
                // for "user", a selected person.
                PoolButton("Отправить", { viewModel.write(to, userId.takeIf { to == "user" }, text) },
                    enabled = !state.writing && text.isNotBlank() && (to != "user" || userId != null), fullWidth = true)
            }
        }
        // The recipient list appears only for "user". The chosen person is marked with a dot, and
        // a blank name falls back to the formatted phone.
        if (to == "user") items(state.recipients?.items.orEmpty(), key = { it.id }) { user ->
            Text((if (user.id == userId) "● " else "") + user.name.ifBlank { formatPhone(user.phone) },
                Modifier.fillMaxWidth().poolBlock(onClick = { userId = user.id }), color = ink, fontSize = 15.sp)
        }
    }
}
