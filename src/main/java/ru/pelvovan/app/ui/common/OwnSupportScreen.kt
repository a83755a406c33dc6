/*
 * A Compose chat screen for the user's own technical-support thread, driven by the `state` flow of
 * OwnSupportViewModel. The screen calls `open` on entry and `close` on disposal. It calls `ask` to
 * send, `refresh` to reload, and `openFile`/`closeFile` for attachments. It acknowledges the
 * one-shot flags `sent` and `sendFailedWithFile` with `sentSeen` and `failureSeen`. The composer
 * text and the picked files live only in the composable, not in the view model. A scope note above
 * the feed is measured against the space between header and composer, so the feed always keeps a
 * minimum height. `ownSupportSection` wires the screen into a Section with a view model built from
 * the app's api.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.Section
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_support
import ru.pelvovan.app.core.design.ChatKeepsLastVisible
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SendSquare
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.ownMessageTicks
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.poolCorner
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.surface
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.SUPPORT_MAX_FILES
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.ui.client.DialogText
import ru.pelvovan.app.ui.client.IconSquare
import ru.pelvovan.app.ui.client.shortDayTime

const val OWN_SUPPORT_SCOPE_WHAT = "Здесь решаем технические вопросы: вход в кабинет и приложение, пароли и восстановление пароля, профиль — имя, телефон, почта, уведомления, установка и обновление приложения, ошибки на сайте и в приложении. "
const val OWN_SUPPORT_SCOPE_ELSEWHERE = "По справкам, оплатам и квитанциям, расписанию, группам и тренировкам — "
const val OWN_SUPPORT_SCOPE_LINK = "пишите в бассейн"
/**
 * Plain-text form of the scope, without the link words. ELSEWHERE ends with a dash and a space, so
 * text placed after it joins directly. `ownSupportScope` spells out the same sentences itself and
 * puts a clickable span where the link goes.
 */
const val OWN_SUPPORT_SCOPE = OWN_SUPPORT_SCOPE_WHAT + OWN_SUPPORT_SCOPE_ELSEWHERE

// The scope note above the feed shows only while at least OwnSupportMinFeed
// of feed still fits below it (after OwnSupportIntroGap).
private val OwnSupportIntroSize = 13.5.sp
/**
 * The same size and line height are used both when measuring the note and when drawing it, so the
 * measured height matches what is shown.
 */
private val OwnSupportIntroLine = 18.sp
private val OwnSupportIntroGap = 8.dp
private val OwnSupportMinFeed = 96.dp

/**
 * Trims the reason's whitespace, then its trailing dots. For example, " Нет сети. " becomes
 * "Сообщение не отправлено: Нет сети". With `hadFile`, ". Файл приложите заново" is appended. A
 * blank reason leaves only the bare head.
 */
fun sendFailedWords(reason: String, hadFile: Boolean): String =
    reason.trim().trimEnd('.').let { why ->
        val head = if (why.isBlank()) "Сообщение не отправлено" else "Сообщение не отправлено: $why"
        if (hadFile) "$head. Файл приложите заново" else head
    }

// Status words and their time joined by a dot; null when there are no words.
fun ownSupportStatusLine(words: String?, atText: String?): String? {
    // Whitespace-only words count as none. A blank time is dropped, so ("Онлайн", "12:30") gives
    // "Онлайн · 12:30" and ("Онлайн", " ") gives "Онлайн".
    val w = words?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val at = atText?.trim()?.takeIf { it.isNotBlank() }
    return if (at != null) "$w · $at" else w
}

// What this support covers, with a link that hands everything else to the pool.
private fun ownSupportScope(full: Boolean, onWriteToPool: () -> Unit): AnnotatedString = buildAnnotatedString {
    // With `full` false the first sentence is left out, leaving only the sentence that points to
    // the pool and its link.
    if (full) {
        append("Здесь решаем технические вопросы: вход в кабинет и приложение, пароли и ")
        append("восстановление пароля, профиль — имя, телефон, почта, уведомления, ")
        append("установка и обновление приложения, ошибки на сайте и в приложении. ")
    }
    append("По справкам, оплатам и квитанциям, расписанию, группам и тренировкам — ")
    // `pushLink` opens a span that `pop` closes after "пишите в бассейн", so only those words are
    // clickable and the final dot stays plain.
    pushLink(LinkAnnotation.Clickable("write-to-pool", TextLinkStyles(SpanStyle(color = cyan700, fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline))) { onWriteToPool() })
    append("пишите в бассейн")
    pop()
    append(".")
}

// Picks the longest scope note that still leaves room for the feed; null when none fits.
@Composable
private fun ownSupportIntroFitting(onWriteToPool: () -> Unit, room: Constraints): AnnotatedString? {
    val measurer = rememberTextMeasurer()
    // The current text style is merged with the note's own size and line height, so the
    // measurement wraps exactly as the drawn Text will.
    val style = LocalTextStyle.current.merge(TextStyle(fontSize = OwnSupportIntroSize, lineHeight = OwnSupportIntroLine))
    val density = LocalDensity.current
    // The full text is built first because it is returned in both the unbounded case and the case
    // where it fits.
    val full = ownSupportScope(full = true, onWriteToPool = onWriteToPool)
    // without bounds there is no viewport to defend: the full words show
    if (!room.hasBoundedHeight || !room.hasBoundedWidth) return full
    // The note is padded by `poolScreenPadding` on both sides, so that padding is taken off the
    // width before measuring. For example, 360px minus 2×16dp at density 2 (64px) gives 296px.
    // `coerceAtLeast(0)` keeps the Constraints valid in a very narrow room.
    val widthPx = (room.maxWidth - with(density) { (2 * poolScreenPadding).roundToPx() }).coerceAtLeast(0)
    // Space that must stay below the note: the gap plus the minimum feed, e.g. 8dp + 96dp = 104dp,
    // which is 208px at density 2.
    val reservePx = with(density) { (OwnSupportIntroGap + OwnSupportMinFeed).roundToPx() }
    fun fits(words: AnnotatedString): Boolean {
        val h = measurer.measure(words, style, constraints = Constraints(maxWidth = widthPx)).size.height
        // A note measuring 180px fits a 600px room because 180 + 208 = 388 ≤ 600.
        return h + reservePx <= room.maxHeight
    }
    // The full note is tried first, then the short one. If even the short one does not fit, null
    // is returned and no note is shown.
    return when {
        fits(full) -> full
        else -> ownSupportScope(full = false, onWriteToPool = onWriteToPool).takeIf(::fits)
    }
}

/**
 * Builds the whole screen. Passing a null `onWriteToPool` removes the scope note entirely, since
 * the note only appears when the hand-off exists.
 */
@Composable
fun OwnSupportScreen(viewModel: OwnSupportViewModel, onBack: () -> Unit, onWriteToPool: ((String, PickedFile?) -> Unit)? = null) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The typed text uses `rememberSaveable` and survives recreation; the attachment list uses
    // plain `remember` and does not.
    var text by rememberSaveable { mutableStateOf("") }
    var files by remember { mutableStateOf<List<PickedFile>>(emptyList()) }
    // Index into `files` of the attachment whose removal is awaiting confirmation; null means no
    // dialog is open.
    var droppingFile by remember { mutableStateOf<Int?>(null) }
    // A null pick (the picker was dismissed) is ignored. A pick made when `SUPPORT_MAX_FILES` is
    // already reached is also dropped, even though the clip button is disabled at that point.
    val pick = rememberFilePicker { picked ->
        if (picked != null && files.size < SUPPORT_MAX_FILES) files = files + picked
    }
    val listState = rememberLazyListState()
    // while a send is in flight the hand-off opens empty; otherwise it carries
    // the typed text and the first attached file
    val writeToPool: (() -> Unit)? = onWriteToPool?.let { write ->
        { if (state.sending) write("", null) else write(text, files.firstOrNull()) }
    }

    // `open` runs once when the screen enters composition, and `close` runs when it leaves; the
    // two calls are paired.
    LaunchedEffect(Unit) { viewModel.open() }
    DisposableEffect(Unit) { onDispose { viewModel.close() } }
    // Keyed on the feed size, so it reruns only when the message count changes. Index `feed.size`
    // is the trailing Spacer item, so this scrolls past the last message to the very end.
    LaunchedEffect(state.feed.size) { if (state.feed.isNotEmpty()) listState.scrollToItem(state.feed.size) }
    ChatKeepsLastVisible(listState, state.feed.size)
    // once sent, the composer empties
    LaunchedEffect(state.sent) { if (state.sent) { text = ""; files = emptyList(); viewModel.sentSeen() } }
    // a failed send with a file drops the attachments; the text stays
    LaunchedEffect(state.sendFailedWithFile) {
        // `droppingFile` is reset as well, so a pending removal dialog cannot point at an index
        // that no longer exists.
        if (state.sendFailedWithFile) { files = emptyList(); droppingFile = null; viewModel.failureSeen() }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader("Техподдержка", onBack = onBack)
            // The status time is formatted with `shortDayTime` before being joined into the line.
            ownSupportStatusLine(state.statusWords, state.statusAt?.let { shortDayTime(it) })?.let { line ->
                Text(
                    text = buildAnnotatedString {
                        // Splits the joined line back apart: the words before the first " · " are
                        // drawn bold in ink, and the remainder (" · time", or nothing) follows in
                        // the default colour.
                        val words = line.substringBefore(" · ")
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = ink)) { append(words) }
                        append(line.removePrefix(words))
                    },
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                )
            }
        }
        // BoxWithConstraints supplies the exact space between header and composer, which is what
        // the scope note is measured against.
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth(),
        ) {
            // the scope note only where the hand-off exists and the room allows it
            val scope = writeToPool?.let { ownSupportIntroFitting(it, constraints) }
            Column(Modifier.fillMaxSize()) {
                scope?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(horizontal = poolScreenPadding).padding(bottom = OwnSupportIntroGap),
                        color = neutral700, fontSize = OwnSupportIntroSize, lineHeight = OwnSupportIntroLine,
                    )
                }
                // The pull-to-refresh indicator shows only when reloading an existing feed. The
                // first load uses the full-screen Loading view instead.
                PoolRefreshBox(state.loading && state.feed.isNotEmpty(), viewModel::refresh, Modifier.weight(1f)) {
                    when {
                        // The order matters: loading and error replace the list only while the
                        // feed is empty. An error after messages exist keeps the list visible.
                        state.loading && state.feed.isEmpty() -> Loading()
                        state.error != null && state.feed.isEmpty() -> ErrorState(
                            title = "Переписка не загрузилась", text = state.error, onRetry = viewModel::refresh,
                        )
                        else -> {
                            LazyColumn(
                                Modifier.fillMaxSize(),
                                state = listState,
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // The empty-state text is added only with no messages, so the
                                // trailing spacer stays at index `feed.size` whenever there are
                                // messages.
                                if (state.feed.isEmpty()) item {
                                    Text(
                                        "Сообщений пока нет",
                                        Modifier.padding(horizontal = poolScreenPadding),
                                        color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                                    )
                                }
                                // Keying by message id keeps each bubble's identity stable when
                                // messages are inserted or reloaded.
                                items(state.feed, key = { it.id }) { message ->
                                    OwnSupportBubble(message, viewModel::openFile)
                                }
                                item { Spacer(Modifier.height(4.dp)) }
                            }
                        }
                    }
                }
            }
        }
        Column(Modifier.fillMaxWidth().background(paper)) {
            // One row per attachment. The row's index is what the removal dialog later uses to
            // drop the file.
            files.forEachIndexed { index, chosen ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Приложено: ${chosen.name}",
                        modifier = Modifier.weight(1f),
                        color = neutral700, fontSize = 13.sp, lineHeight = 18.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    PoolButton("Убрать", onClick = { droppingFile = index }, variant = PoolButtonVariant.Ghost, compact = true)
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PoolField(
                    value = text, onValueChange = { text = it }, placeholder = "Написать в техподдержку…",
                    modifier = Modifier.weight(1f), enabled = !state.sending, singleLine = false,
                )
                // Attaching is blocked while a send is in flight or once the file limit is
                // reached.
                IconSquare(onClick = pick, enabled = !state.sending && files.size < SUPPORT_MAX_FILES, busy = false, icon = { Text("📎", fontSize = 18.sp) })
                // While sending, a disabled busy square with a spinner takes the place of the send
                // button, so a second send cannot start.
                if (state.sending) IconSquare(onClick = {}, enabled = false, busy = true, icon = {
                    CircularProgressIndicator(Modifier.size(18.dp), color = ink, strokeWidth = 2.dp)
                })
                else SendSquare(onClick = { viewModel.ask(text, files) }, enabled = text.isNotBlank() || files.isNotEmpty())
            }
        }
    }

    // The file viewer is drawn over the screen whenever the state holds a file being viewed.
    state.viewing?.let { FileViewer(it, viewModel::closeFile) }

    // confirms which attachment is being removed
    droppingFile?.let { index ->
        val chosen = files.getOrNull(index)
        PoolDialog(
            title = "Убрать файл?",
            onDismiss = { droppingFile = null },
            actions = {
                PoolButton("Отмена", { droppingFile = null }, variant = PoolButtonVariant.Secondary)
                PoolButton("Убрать", { files = files.filterIndexed { i, _ -> i != index }; droppingFile = null }, danger = true)
            },
            body = {
                DialogText("«${chosen?.name ?: "файл"}» не будет приложен к сообщению. Выбрать его снова можно скрепкой — само сообщение не пропадёт.", neutral700)
            },
        )
    }
}

// One message: own lines on the right, staff lines on the left.
@Composable
private fun OwnSupportBubble(message: ChatMessage, onOpenFile: (String) -> Unit) {
    // Every message not sent by staff counts as the user's own and is aligned to the right.
    val mine = !message.fromStaff
    // A staff message with a null or blank author is captioned "Техподдержка".
    val author = if (mine) "Вы" else message.author?.takeIf(String::isNotBlank) ?: "Техподдержка"
    Column(
        Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // a blank body still gets a caption
        val shown = if (message.body.isNotBlank()) message.body else "Снимок"
        // A bubble takes at most 86% of the row width. `wrapContentWidth` then shrinks it to its
        // text and pins it to the sender's side.
        Box(
            Modifier.fillMaxWidth(0.86f)
                .wrapContentWidth(if (mine) Alignment.End else Alignment.Start)
                .clip(RoundedCornerShape(poolCorner))
                .background(if (mine) cyan100 else surface)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Text(shown, color = ink, fontSize = 15.sp, lineHeight = 21.sp)
        }
        // The open-file button appears only for messages that carry an attachment id.
        message.attachmentId?.let { id ->
            PoolButton("Открыть файл", onClick = { onOpenFile(id) }, variant = PoolButtonVariant.Ghost, compact = true)
        }
        Text(
            // own lines also carry their read/delivery ticks
            text = buildAnnotatedString {
                append("$author · ${shortDayTime(message.createdAt)}")
                // Ticks are built from `readAt` and `ackedAt` and are appended only to the user's
                // own messages.
                if (mine) append(ownMessageTicks(message.readAt, message.ackedAt))
            },
            modifier = Modifier.padding(top = 3.dp),
            color = neutral700, fontSize = 11.5.sp, lineHeight = 15.sp,
        )
    }
}

/** «Техподдержка»: своя переписка с техподдержкой. */
@Composable
fun ownSupportSection(): Section = Section("Техподдержка", Res.drawable.ic_support) { back ->
    OwnSupportScreen(poolViewModel { OwnSupportViewModel(it.api) }, back)
}
