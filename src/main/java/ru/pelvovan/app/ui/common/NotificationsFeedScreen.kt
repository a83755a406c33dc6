/*
 * Renders the notification feed from the state of NotificationsFeedViewModel. Items are split into
 * a new group (no readAt, or id listed in state.fresh) and a read group, then shown in a
 * LazyColumn with a header, load, error and empty placeholders, and a footer. Remembered local
 * state records which confirmation dialog is open; each dialog calls vm.clear or vm.remove and
 * then resets that state. FeedRow picks each row's buttons from its review id, attachment ids and
 * data["type"], and sends taps back to view-model calls or the screen's callbacks.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.NotificationItem
import ru.pelvovan.app.data.remote.ReviewCard
import ru.pelvovan.app.ui.client.PushTap

/**
 * Лента уведомлений: новые сверху, прочитанные ниже. Отсюда можно очистить ленту,
 * убрать отдельную строку, открыть файл или ответить на отзыв.
 */
@Composable
fun NotificationsFeedScreen(
    onBack: () -> Unit,
    onOpenAthlete: ((String) -> Unit)? = null,
    onOpenAbsence: (() -> Unit)? = null,
) {
    val app = LocalPool.current
    // The factory lambda runs only when this owner has no NotificationsFeedViewModel yet, so
    // recompositions reuse the same instance and keep its loaded items.
    val vm: NotificationsFeedViewModel = viewModel {
        NotificationsFeedViewModel(app.api)
    }
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background are picked up on return.
    val state by vm.state.collectAsStateWithLifecycle()
    /** Открыт ли диалог очистки ленты. */
    var confirmClear by remember { mutableStateOf(false) }
    /** Строка, удаление которой ждёт подтверждения. */
    var confirmRemove by remember { mutableStateOf<NotificationItem?>(null) }

    PoolBackHandler(onBack = onBack)

    /** Отзыв, переданный через [ReviewToAnswer], открывается в окне ответа. */
    val pushedReview by ReviewToAnswer.id.collectAsState()
    // The effect restarts whenever the shared review id changes. For a non-null id it first calls
    // ReviewToAnswer.consume(), then asks the view model to open that review, which fills
    // state.replying.
    LaunchedEffect(pushedReview) {
        pushedReview?.let {
            ReviewToAnswer.consume()
            vm.openReview(it)
        }
    }

    /**
     * Новые: непрочитанные на сервере и помеченные как свежие. Остальное идёт ниже
     * отдельным списком.
     */
    val unread = state.items.filter { it.readAt == null || state.fresh.contains(it.id) }
    // This filter is the exact complement of unread, so each item lands in exactly one group. An
    // item read on the server but still in fresh stays among the new ones.
    val read = state.items.filter { it.readAt != null && !state.fresh.contains(it.id) }
    // Counts every item with readAt, fresh ones included, so it can exceed read.size. Example:
    // three items, two with readAt, one of those in fresh gives read.size 1 but readTotal 2. The
    // clear dialog uses this count.
    val readTotal = state.items.count { it.readAt != null }

    // The dialog is composed only while confirmClear is true. Choosing an option calls vm.clear
    // with the dialog's all flag and then hides the dialog.
    if (confirmClear) {
        ClearFeedDialog(
            read = readTotal,
            total = state.items.size,
            onClear = { all ->
                vm.clear(all)
                confirmClear = false
            },
            onClose = { confirmClear = false },
        )
    }

    // Holding the item itself lets the dialog show its title and time. The view model removes it
    // only after confirmation.
    confirmRemove?.let { item ->
        RemoveFeedItemDialog(
            item = item,
            onRemove = {
                vm.remove(item)
                confirmRemove = null
            },
            onClose = { confirmRemove = null },
        )
    }

    // A non-null state.replying opens the reply window. Sending and closing go straight to the
    // view model, which decides when replying becomes null again.
    state.replying?.let { open ->
        ReviewReplyDialog(open, vm::sendReply, vm::closeReview)
    }

    Box(Modifier.fillMaxSize()) {
        // The pull indicator shows only while reloading a non-empty list. The first load with no
        // items uses the in-list placeholder instead, so two spinners never appear together.
        PoolRefreshBox(refreshing = state.loading && state.items.isNotEmpty(), onRefresh = vm::refresh) {
            LazyColumn(Modifier.fillMaxWidth()) {
                item {
                    Column(Modifier.padding(horizontal = poolScreenPadding)) {
                        ScreenHeader(
                            title = "Уведомления",
                            subtitle = if (unread.isEmpty()) "всё прочитано" else "новых: ${unread.size}",
                            onBack = onBack,
                        )
                        /** «Очистить» открывает диалог подтверждения. */
                        if (state.items.isNotEmpty()) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                PoolButton(
                                    "Очистить",
                                    { confirmClear = true },
                                    PoolButtonVariant.Secondary,
                                    compact = true,
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }
                // The three branches are exclusive and apply only to an empty list. An error
                // during a refresh with items present leaves the list in place and shows no
                // ErrorState here.
                if (state.loading && state.items.isEmpty()) {
                    item { loadingPlaceholder() }
                } else if (state.error != null && state.items.isEmpty()) {
                    item {
                        ErrorState(
                            title = "Лента не загрузилась",
                            text = state.error,
                            onRetry = vm::refresh,
                        )
                    }
                } else if (state.items.isEmpty()) {
                    item { emptyPlaceholder() }
                }
                if (unread.isNotEmpty()) {
                    // The "new-" and "old-" key prefixes give a row a different key when it moves
                    // between groups. LazyColumn then treats it as a different item instead of
                    // reusing the old slot.
                    items(unread, key = { "new-${it.id}" }) { item ->
                        FeedRow(
                            item = item,
                            fresh = true,
                            onOpenFile = { vm.openFile(it, item.title) },
                            onOpenAthlete = onOpenAthlete,
                            onOpenAbsence = onOpenAbsence,
                            onOpenReview = vm::openReview,
                            onRemove = { confirmRemove = item },
                        )
                    }
                }
                /** Прочитанное идёт ниже, под разделителем. */
                if (read.isNotEmpty()) {
                    // The divider appears only when both groups have rows. A feed that is entirely
                    // read starts directly with its rows.
                    if (unread.isNotEmpty()) item { dividerPlaceholder() }
                    items(read, key = { "old-${it.id}" }) { item ->
                        FeedRow(
                            item = item,
                            fresh = false,
                            onOpenFile = { vm.openFile(it, item.title) },
                            onOpenAthlete = onOpenAthlete,
                            onOpenAbsence = onOpenAbsence,
                            onOpenReview = vm::openReview,
                            onRemove = { confirmRemove = item },
                        )
                    }
                }
                // A trailing spacer is always added so the last row is not flush with the bottom
                // edge.
                item { footerPlaceholder() }
            }
        }
        // The toast sits in the same Box above the refresh area. Dismissing it calls clearMessage,
        // so the same message is not shown again.
        PoolToastHost(message = state.message, onDismiss = vm::clearMessage)
    }

    // The viewer stays open while state.viewing is non-null and closes through vm.closeFile.
    state.viewing?.let { photo -> FileViewer(photo, vm::closeFile) }
}

/**
 * Lays out one feed item and holds no state. fresh only adds the dot, and every action leaves
 * through the callbacks, so removal always goes through the screen's confirmation.
 */
@Composable
internal fun FeedRow(
    item: NotificationItem,
    fresh: Boolean,
    onOpenFile: (String) -> Unit,
    onOpenAthlete: ((String) -> Unit)?,
    onOpenAbsence: (() -> Unit)?,
    onOpenReview: (String) -> Unit,
    onRemove: () -> Unit,
) {
    /**
     * Строка с отзывом, на который можно ответить, открывает окно ответа по тапу
     * и показывает карточку отзыва вместо текста уведомления.
     */
    val reviewId = item.answerableReviewId
    // The review card is used only when the item has an answerable review id. An item carrying a
    // review without that id falls back to its plain title and body.
    val review = item.review.takeIf { reviewId != null }
    val title = if (review != null) reviewNoticeTitle(item) else item.title
    // With no review id, poolBlock receives null as its click handler. Only rows with an
    // answerable review open the reply window when tapped.
    Row(
        Modifier.fillMaxWidth().poolBlock(onClick = reviewId?.let { id -> { onOpenReview(id) } }),
        verticalAlignment = Alignment.Top,
    ) {
        /** Точка у новых строк. */
        if (fresh) {
            Box(
                Modifier
                    .padding(top = 8.dp)
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(cyan),
            )
            Spacer(Modifier.width(11.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            if (review != null) {
                // The already chosen title is passed along with the item and review.
                ReviewNoticeLines(item, review, title)
            } else {
                Text(item.body, color = neutral700, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 3.dp))
            }
            Text(
                text = formatDayTime(item.createdAt),
                color = neutral700,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(top = 3.dp),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.padding(top = 8.dp),
            ) {
                /** Кнопка ответа на отзыв. */
                if (reviewId != null && review != null) {
                    // Needs both the id and the card. A review id whose card is still missing gets
                    // no answer button, though tapping the row still opens the review.
                    ReviewAnswerButton(review) { onOpenReview(reviewId) }
                }
                // The file and QR buttons both go through onOpenFile. The screen forwards the
                // attachment id with item.title to vm.openFile.
                item.attachmentId?.let { id ->
                    PoolButton("Открыть файл", { onOpenFile(id) }, PoolButtonVariant.Secondary, compact = true)
                }
                item.qrAttachmentId?.let { id ->
                    PoolButton("Открыть QR", { onOpenFile(id) }, PoolButtonVariant.Ghost, compact = true)
                }
                // Shown only for "anketa_renamed" items with a non-blank athleteId, and only when
                // the screen was given onOpenAthlete.
                item.renamedAthleteId()?.let { athleteId ->
                    if (onOpenAthlete != null) {
                        /** После переименования анкеты ведёт в карточку ребёнка. */
                        PoolButton(
                            "Карточка ребёнка",
                            { onOpenAthlete(athleteId) },
                            PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                }
                /** Ответ об отсутствии ведёт в раздел «Не ходят». */
                if (onOpenAbsence != null && item.data?.get("type") == "absence_answer") {
                    // Requires both the callback and data["type"] equal to "absence_answer". With
                    // either one missing, no button is added.
                    PoolButton("Открыть «Не ходят»", onOpenAbsence, PoolButtonVariant.Secondary, compact = true)
                }
                /** Уведомления поддержки открывают переписку через [PushTap]. */
                when (item.data?.get("type")) {
                    "support_reply" -> PoolButton("Ответить", { PushTap.offer("support_reply") }, PoolButtonVariant.Secondary, compact = true)
                    "support_status" -> PoolButton("Открыть переписку", { PushTap.offer("support_status") }, PoolButtonVariant.Secondary, compact = true)
                }
                // Tapping this calls onRemove, which on the screen only stores the item in
                // confirmRemove. The actual removal waits for the dialog.
                PoolButton("Убрать", onRemove, PoolButtonVariant.Ghost, danger = true, compact = true)
            }
        }
    }
}

/** `data.athleteId` у уведомления о переименовании анкеты, иначе null. */
private fun NotificationItem.renamedAthleteId(): String? {
    // Any other type, or a missing data map, yields null. A blank athleteId also yields null, so
    // no athlete button is drawn.
    if (data?.get("type") != "anketa_renamed") return null
    return data?.get("athleteId")?.takeIf { it.isNotBlank() }
}

/** Идентификаторы отзывов сравниваются без учёта регистра. */
internal fun String?.sameReview(id: String?): Boolean =
    this != null && this.equals(id, ignoreCase = true)

/** Подставляет карточку отзыва во все строки, относящиеся к этому отзыву. */
internal fun List<NotificationItem>.withReview(id: String?, review: ReviewCard?): List<NotificationItem> =
    map { if (it.answerableReviewId.sameReview(id)) it.copy(review = review) else it }

/** Подтверждение удаления одной строки из ленты. */
@Composable
private fun RemoveFeedItemDialog(
    item: NotificationItem,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    // Cancel and closing the dialog both run onClose without removing anything. Only the danger
    // button calls onRemove.
    PoolDialog(
        title = "Убрать сообщение?",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Убрать", onRemove, danger = true)
        },
    ) {
        Text(
            text = "«${item.title}» от ${formatDayTime(item.createdAt)} исчезнет из ленты. " +
                "Вернуть его нельзя; приложенный файл остаётся в своём разделе.",
            color = ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}

/**
 * Подтверждение очистки ленты: убирает прочитанные, а если прочитанных нет,
 * предлагает убрать все сообщения.
 */
@Composable
private fun ClearFeedDialog(
    read: Int,
    total: Int,
    onClear: (all: Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // With no read items the single action switches to removing everything and is styled as
    // dangerous. Example: read 0, total 5 shows the prompt to remove all five and calls
    // onClear(true); read 2 calls onClear(false).
    val nothingRead = read == 0
    PoolDialog(
        title = "Очистить ленту",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            /** Без прочитанных кнопка убирает все сообщения. */
            PoolButton(
                if (nothingRead) "Убрать все" else "Убрать прочитанные",
                { onClear(nothingRead) },
                danger = nothingRead,
            )
        },
    ) {
        // The wording follows the same flag: total is counted in the remove-all case, read
        // otherwise, each with the matching Russian plural form.
        Text(
            text = if (nothingRead) {
                "Прочитанных сообщений нет. Убрать все ${plural(total, "сообщение", "сообщения", "сообщений")}, включая новые?"
            } else {
                "Уберём прочитанные: ${plural(read, "сообщение", "сообщения", "сообщений")}. Непрочитанные останутся на месте."
            },
            color = ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}

@Composable
private fun loadingPlaceholder() = Loading()

@Composable
private fun emptyPlaceholder() = EmptyState("Уведомлений нет", "Здесь появятся сообщения от бассейна")

/** Разделитель между новыми и прочитанными. */
@Composable
private fun dividerPlaceholder() {
    // Uses the same horizontal screen padding as the header, so the label lines up with it.
    Text(
        "Прочитанные",
        color = neutral700,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp),
    )
}

@Composable
private fun footerPlaceholder() = Spacer(Modifier.height(24.dp))
