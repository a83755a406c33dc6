package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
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
import ru.pelvovan.app.ui.admin.scheduleLine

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
    mediaJob: MediaJob,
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
                    text = group.scheduleLine(),
                    color = neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            // The right-pointing caret turns 90° when expanded, so it points down.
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
            // A null or empty birthYears list adds no tag. Years are sorted ascending, so [2016,
            // 2014] becomes "2014, 2016 г. р.".
            group.birthYears?.takeIf { it.isNotEmpty() }?.let { years ->
                Tag(
                    text = years.sorted().joinToString(", ") + " г. р.",
                    status = RowStatus.Info,
                )
            }
            // The tag colour follows group.free, not a comparison of enrolled with capacity. Only
            // exactly zero free places gives Wait.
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
            // Always shown, unlike the buttons below. It is disabled while mediaPreparing is true,
            // so a second photo job is not started over one still being prepared.
            PoolButton(
                text = "Фото группе",
                onClick = onMedia,
                variant = PoolButtonVariant.Ghost,
                enabled = !mediaPreparing,
                compact = true,
                icon = Res.drawable.ic_camera,
            )
            // Each optional action appears only when the caller passes its handler, so null hides
            // the button.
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
            onRetryMedia = onMediaRetry,
            onRevokeMedia = onMediaRevoke,
        )

        // The header, tags, actions and media lines are shown in both states. Only the member list
        // depends on expanded.
        if (expanded) {
            Spacer(Modifier.height(12.dp))
            when {
                // Checked first, so the spinner shows only while nothing has loaded yet. During a
                // reload with members already present, the existing list stays on screen instead
                // of flashing to the spinner. If loading and failed are both true and the list is
                // empty, the spinner wins.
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
                // A failure with members already loaded falls through to the list, so stale
                // members remain visible and the retry row appears only when there is nothing to
                // show.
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
                // Reached only when neither loading nor failed applies, so an empty list here
                // means the group really has no members.
                members.isEmpty() -> Text(
                    "В группе пока никого",
                    color = neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                else -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Неоплатившие за месяц: сводка и кнопка «напомнить всем».
                    val unpaidThisGroup = members.filter { it.payStatus == "unpaid" }
                    // Only payStatus "unpaid" counts, and any other status is left out. For
                    // example, 3 unpaid among 10 members shows "не оплачен у 3 из 10".
                    if (unpaidThisGroup.isNotEmpty()) {
                        Column {
                            // Falls back to "Этот месяц" when payMonthTitle gives null.
                            val monthLabel = payMonth.payMonthTitle() ?: "Этот месяц"
                            Text(
                                text = "$monthLabel: не оплачен у ${unpaidThisGroup.size} из ${members.size}",
                                color = magenta700,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 19.sp,
                            )
                            // Disabled while reminding is true, so a second bulk reminder cannot
                            // start before the current one ends.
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

                    // Every per-member callback is wrapped in remember keyed on the handler and
                    // the member, so each row gets the same lambda instance until either changes.
                    // The index passed to MemberRow is 1-based, and remindedToday is bound to this
                    // member's id.
                    members.forEachIndexed { i, m ->
                        MemberRow(
                            index = i + 1,
                            member = m,
                            onParentPhone = if (onParentPhone != null && m.contactId != null)
                                remember(onParentPhone, m) { { onParentPhone(m) } } else null,
                            onParentReset = if (onParentReset != null && m.contactId != null)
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
