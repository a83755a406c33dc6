package ru.pelvovan.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ChatClearDialog
import ru.pelvovan.app.core.design.ChatKeepsLastVisible
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolCorner
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SendSquare
import ru.pelvovan.app.core.design.Surface
import ru.pelvovan.app.core.design.UnreadTag
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.unreadRail
import ru.pelvovan.app.data.remote.ChatTeamMessage
import ru.pelvovan.app.data.remote.TeamAuthorRole

@Composable
fun TeamRoomScreen(
    room: TeamRoom,
    intro: String,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSend: (text: String) -> Unit,
    onSentSeen: () -> Unit,
    onClear: () -> Unit,
    hint: String? = null,
) {
    var text by rememberSaveable { mutableStateOf("") }
    var clearing by remember { mutableStateOf(false) }
    var landed by rememberSaveable { mutableStateOf(false) }
    val list = rememberLazyListState()

    PoolBackHandler(onBack = onBack)

    LaunchedEffect(room.messages.size) {
        if (room.messages.isEmpty()) return@LaunchedEffect
        val fresh = room.firstFresh
        val target = if (!landed && fresh >= 0) fresh else room.messages.size
        landed = true
        list.scrollToItem(target)
    }
    ChatKeepsLastVisible(list, room.messages.size)

    LaunchedEffect(room.sent) {
        if (room.sent) {
            text = ""
            onSentSeen()
        }
    }

    if (clearing) {
        ChatClearDialog(
            what = "общего чата тренеров",
            onDismiss = { clearing = false },
            onConfirm = {
                onClear()
                clearing = false
            },
            after = "У остальных — тренеров, администраторов и владельца — комната останется целой.",
            writing = "Писать сюда можно и дальше: новое увидят все, кто в комнате.",
        )
    }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(horizontal = poolScreenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader(title = "Общий чат тренеров", onBack = onBack)

            if (room.messages.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    PoolButton(
                        text = "Убрать у себя",
                        onClick = { clearing = true },
                        variant = PoolButtonVariant.Ghost,
                        compact = true,
                        wrapWidth = true,
                    )
                }
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = list,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (room.loading && room.messages.isEmpty()) item(content = TeamRoomScreenSingletons.loadingItem)
            if (!room.loading && room.messages.isEmpty()) {
                if (room.failed) {
                    item {
                        ErrorState(
                            title = "Общий чат не открылся",
                            text = room.error?.takeIf { it.isNotBlank() }
                                ?: "Проверьте интернет и попробуйте ещё раз.",
                            onRetry = onRetry,
                        )
                    }
                } else {
                    item {
                        if (room.cleared) {
                            EmptyState(
                                title = "Вы убрали общий чат у себя",
                                text = "У остальных он остался целым. Писать сюда можно как обычно — новое увидят все.",
                            )
                        } else {
                            EmptyState(
                                title = "Пока тишина",
                                text = "Напишите — увидят все тренеры, администраторы и владелец.",
                            )
                        }
                    }
                }
            }

            val firstFresh = room.firstFresh
            val messages = room.messages
            itemsIndexed(messages, key = { _, m -> m.id }) { index, m ->
                if (firstFresh >= 0 && index == firstFresh) FreshLine()
                TeamBubble(m)
            }

            item { Spacer(Modifier.height(8.dp)) }
        }

        Column(
            Modifier.fillMaxWidth().background(Paper),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth()
                    .padding(horizontal = poolScreenPadding, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PoolField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = "Написать в общий чат…",
                    modifier = Modifier.weight(1f),
                    singleLine = false,
                    enabled = !room.sending,
                )
                SendSquare(
                    onClick = { onSend(text) },
                    enabled = text.isNotBlank() && !room.sending,
                )
            }
            if (hint != null) {
                Text(
                    text = hint,
                    modifier = Modifier.padding(horizontal = poolScreenPadding)
                        .padding(bottom = 10.dp),
                    color = Neutral600,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

// Разделитель «НОВОЕ» перед первым непрочитанным сообщением.
@Composable
internal fun FreshLine() {
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = poolScreenPadding)
            .padding(bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).height(1.dp).background(Magenta))
        Text(
            text = "НОВОЕ",
            modifier = Modifier.padding(horizontal = 8.dp),
            color = Magenta700,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
            lineHeight = 14.sp,
        )
        Box(Modifier.weight(1f).height(1.dp).background(Magenta))
    }
}

@Composable
internal fun TeamBubble(m: ChatTeamMessage) {
    val mine = m.mine
    Column(
        Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Пузырь ужимается под текст и встаёт к своему краю —
        // короткая реплика не растягивает полосу на ширину экрана.
        Box(
            Modifier
                .fillMaxWidth(0.86f)
                .wrapContentWidth(if (mine) Alignment.End else Alignment.Start)
                .clip(RoundedCornerShape(PoolCorner))
                .background(
                    if (mine) Cyan100
                    else Surface,
                ).padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = m.body, color = Ink,
                fontSize = 15.sp, lineHeight = 21.sp,
            )
        }
        val role = TeamAuthorRole.words(m.authorRole)
        val author = m.authorName?.takeIf { it.isNotBlank() }
        val who = author ?: when {
            mine -> "Вы"
            role != null -> role.replaceFirstChar { it.uppercase() }
            else -> "Сотрудник"
        }
        Text(
            text = listOfNotNull(who, role.takeIf { author != null }, formatDayTime(m.createdAt))
                .joinToString(" · "),
            modifier = Modifier.padding(top = 3.dp),
            color = Neutral700,
            fontSize = 11.5.sp,
            lineHeight = 15.sp,
        )
    }
}

// Полоса входа в общий чат тренеров с меткой непрочитанного.
@Composable
fun TeamRoomRow(
    unread: Int,
    onOpen: () -> Unit,
    subtitle: String = "Подмены, расписание, инвентарь — видят все тренеры, администраторы и владелец",
) {
    Column(
        Modifier.fillMaxWidth()
            .unreadRail(unread > 0)
            .poolBlock(onClick = onOpen),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Общий чат тренеров",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            if (unread > 0) {
                Spacer(Modifier.width(8.dp))
                UnreadTag("новых: $unread")
            }
        }
        Text(
            text = subtitle,
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
    }
}
