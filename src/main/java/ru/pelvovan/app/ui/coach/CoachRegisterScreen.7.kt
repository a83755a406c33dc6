package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.local.PendingMark
import ru.pelvovan.app.data.remote.AbsenceFlag
import ru.pelvovan.app.data.remote.AwardGiven
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_camera
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.ui.common.BirthdayMark

/**
 * Entries of these kinds get no photo button.
 */
internal val GUEST_KINDS = setOf("makeup", "single", "trial")

@Composable
internal fun RosterRow(
    entry: RosterEntry,
    marking: Boolean,
    waiting: PendingMark? = null,
    viewModel: CoachViewModel,
    onComment: () -> Unit,
    onSkill: () -> Unit,
    onUnmark: () -> Unit,
    onCameAnyway: () -> Unit,
    mediaJob: MediaJob? = null,
    mediaSent: List<MediaPost> = emptyList(),
    onMedia: () -> Unit = {},
    onMediaRetry: () -> Unit = {},
    onMediaRevoke: (MediaPost) -> Unit = {},
    /** Своя группа: только для неё показывается тег оплаты. */
    own: Boolean = true,
    /** Месяц оплаты; null — без тега оплаты и без напоминания. */
    payMonth: String? = null,
    /** Напоминание родителю; null — кнопки нет. */
    onRemind: (() -> Unit)? = null,
    reminding: Boolean = false,
    /** Написать ученику; null — кнопки нет. */
    onWrite: (() -> Unit)? = null,
    /** Отсутствие ученика в эту дату — метка в строке, по тапу — onAbsence. */
    absence: AbsenceFlag? = null,
    onAbsence: (() -> Unit)? = null,
) {
    // "late" shows as "Was". A cancellation without warnedAt and any unknown status leave the
    // segment with nothing selected.
    val mark = when (entry.status) {
        "attended", "late" -> Mark.Was
        "missed" -> Mark.Not
        // Отмена с предупреждением показывается как «Не был».
        "canceled" -> if (entry.warnedAt != null) Mark.Not else null
        else -> null
    }
    // Counts "late" as attended, so late athletes also get award buttons and the remark note.
    val attended = entry.status == "attended" || entry.status == "late"

    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Имя + именинный тег в одной строке.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(entry.fullName, modifier = Modifier.weight(1f), color = ink,
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                    if (entry.birthday) BirthdayMark()
                }
                // Полоска статуса — под именем.
                val meta = rosterMeta(entry, waiting)
                // Nothing is drawn when the meta list is empty.
                if (meta.isNotEmpty()) Text(
                    buildAnnotatedString {
                        // Each part keeps its own colour, and parts are joined by " · " in
                        // neutral700.
                        meta.forEachIndexed { i, (text, color) ->
                            if (i > 0) withStyle(SpanStyle(color = neutral700)) { append(" · ") }
                            withStyle(SpanStyle(color = color)) { append(text) }
                        }
                    },
                    fontSize = 13.sp,
                    fontStyle = FontStyle.Italic,
                    lineHeight = 17.sp,
                )
                // Справка и оплата — теги под именем; оплата только для своей группы.
                val cert = admissionIssue(entry.certValidTo, today(),
                    certRequired = entry.certRequired, cleared = entry.cleared,
                    healthStatus = entry.healthStatus)
                // The pay tag needs both own and a payMonth; payWords may still return null and
                // hide it.
                val paid = if (own && payMonth != null) payWords(entry.payStatus) else null
                if (cert != null || paid != null) FlowRow(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (cert != null) Tag(cert, RowStatus.Crit)
                    // payMonth!! holds because paid is non-null only when payMonth is non-null.
                    if (paid != null) PayTag(entry.payStatus, payMonth!!)
                }
                // Метка отсутствия в эту дату.
                if (absence != null) AbsenceMark(
                    absence, onAbsence,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Состояние отправки фото.
                MediaLines(
                    mediaJob, mediaSent,
                    onRetry = onMediaRetry, onRevoke = onMediaRevoke,
                )
            }
            if (marking) {
                // Gap between the name column and the mark segment, only while marking.
                Spacer(Modifier.width(10.dp))
                // Без брони можно отметить только «Был».
                val options = if (entry.notBooked) listOf(Mark.Was) else Mark.entries.toList()
                // Тап по выбранной отметке снимает её.
                PoolSegment(options, mark, { it.title }, { picked ->
                    // «Был» при предупреждённом отсутствии уходит в отдельный сценарий.
                    when {
                        // The unmark check comes first, so tapping the current mark always clears
                        // it, even "Was" on a warned absence.
                        picked == mark -> onUnmark()
                        // Choosing "Was" on a warned absence goes to onCameAnyway and does not
                        // call viewModel.mark here.
                        picked == Mark.Was && warnedAbsence(entry) -> onCameAnyway()
                        else -> viewModel.mark(entry.athleteId, if (picked == Mark.Was) "attended" else "missed")
                    }
                })
            }
        }
        if (marking && entry.status == "missed") {
            // The call button appears only for a missed athlete with a non-blank phone. Only
            // digits go into the URI after a "+", e.g. "+7 (900) 000-00-00" becomes
            // "tel:+79000000000".
            entry.contactPhone?.takeIf { it.isNotBlank() }?.let { phone ->
                PoolButton(
                    "Позвонить · ${formatPhone(phone)}",
                    onClick = { openUrl("tel:+${phone.filter(Char::isDigit)}") },
                    variant = PoolButtonVariant.Ghost,
                    compact = true,
                    leftIcon = Res.drawable.ic_phone,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        if (marking) {
            FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Award and photo buttons appear only for an attended athlete with no pending
                // mark.
                if (attended && waiting == null) {
                    // Выданные награды по виду; замечание — под ключом "cloud".
                    val earned = entry.awards.associateBy {
                        if (it.kind == "cloud") "cloud" else it.reason ?: it.tier ?: it.kind
                    }
                    val remove: (AwardGiven) -> Unit = { viewModel.removeAward(it) }
                    // A null lookup means this award has not been given yet.
                    AwardButton("Медаль", earned["attendance"], remove, { rosterRowAttendanceAward(viewModel, entry) })
                    AwardButton("За дисциплину", earned["discipline"], remove, { rosterRowDisciplineAward(viewModel, entry) })
                    AwardButton("За старание", earned["effort"], remove, { rosterRowEffortAward(viewModel, entry) })
                    AwardButton("За новый навык", earned["progress"], remove, onSkill)
                    AwardButton("Замечание", earned["cloud"], remove, { rosterRowCloudAward(viewModel, entry) })
                    // Гостевым видам записи фото не предлагается.
                    if (entry.kind !in GUEST_KINDS) {
                        // Запрет только при явном false; null не блокирует.
                        val photos = entry.photoConsent
                        PoolButton(
                            "Фото",
                            onClick = onMedia,
                            variant = PoolButtonVariant.Ghost,
                            compact = true,
                            enabled = photos != false,
                            leftIcon = Res.drawable.ic_camera,
                        )
                        // The hint shows only when consent is explicitly false, the same case that
                        // disables the button.
                        if (photos == false) Text("съёмку запретили", modifier = Modifier.align(Alignment.CenterVertically),
                            color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
                    }
                }
                // Entries without a booking get no comment button. The label changes once a
                // non-blank comment exists.
                if (!entry.notBooked) PoolButton(
                    if (entry.coachComment.isNullOrBlank()) "+ комментарий" else "Комментарий",
                    onClick = onComment, variant = PoolButtonVariant.Ghost, compact = true,
                )
                // Напоминание — при неоплате или проблеме со справкой.
                val toRemind = entry.payStatus == "unpaid" || certToRemind(entry.certValidTo, entry.certRequired,
                    entry.cleared, entry.healthStatus)
                // Needs the callback, a pay month and a reason to remind. The button stays
                // disabled while a reminder is in progress.
                if (onRemind != null && payMonth != null && toRemind) PoolButton(
                    "Напомнить родителю", onClick = onRemind, variant = PoolButtonVariant.Ghost,
                    compact = true, enabled = !reminding,
                    leftIcon = Res.drawable.ic_megaphone,
                )
                // In marking mode "Write" sits in this row. Otherwise it is drawn below, so at
                // most one copy shows.
                onWrite?.let { PoolButton(
                    "Написать", onClick = it, variant = PoolButtonVariant.Ghost, compact = true,
                    leftIcon = Res.drawable.ic_chat_circle,
                ) }
            }
            // Пояснение, если ученику выдано замечание.
            if (attended && entry.awards.any { it.kind == "cloud" }) Text(
                "Замечание — не награда: родителю ушло уведомление. Нажмите ещё раз, чтобы снять.",
                modifier = Modifier.padding(top = 4.dp),
                color = neutral700, fontSize = 12.5.sp, lineHeight = 17.sp)
        }
        // Only outside marking mode, so it never repeats the button in the action row.
        if (!marking && onWrite != null) PoolButton(
            "Написать", onClick = onWrite, variant = PoolButtonVariant.Ghost, compact = true,
            leftIcon = Res.drawable.ic_chat_circle,
            modifier = Modifier.padding(top = 4.dp),
        )
        // A blank comment is not shown. This matches the isNullOrBlank test that picks the button
        // label.
        entry.coachComment?.takeIf { it.isNotBlank() }?.let {
            Text("Ваш комментарий: $it", modifier = Modifier.padding(top = 6.dp),
                color = neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
