/*
 * Renders a coach's list of children who have stopped attending, each child's absence mark, and
 * the dialog for reporting a child to the administrator. CoachAbsenceScreen reads the view model
 * state, sorts the absence flags and lists them, followed by the coach's own reports. Selecting a
 * child's report button stores that flag in local state, and that state opens AbsenceReportDialog.
 * The dialog sends the note through viewModel.reportAbsence and closes itself on success.
 * absenceAnswerWords and capital prepare administrator text for both the marks and the report
 * rows.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.InboxRow
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.data.remote.AbsenceFlag
import ru.pelvovan.app.data.remote.CoachAbsenceReport
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_paper_plane_right

const val ABSENCE_TITLE = "Не ходят"

/**
 * Marker that may precede the administrator's own words inside a stored answer or outcome;
 * absenceAnswerWords keeps only the text after it.
 */
private const val ANSWER_MARK: String =
    "ответ администратора:"

/**
 * Returns null for a null or blank answer. If the marker is present, it returns the trimmed text
 * after its first occurrence, or null when nothing follows. Otherwise it returns the whole trimmed
 * text. For example, "  звонили. ответ администратора: переезжают " gives "переезжают", and "ответ
 * администратора:" alone gives null.
 */
fun absenceAnswerWords(answer: String?): String? {
    val text = answer?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val at = text.indexOf(ANSWER_MARK)
    return if (at >= 0) {
        text.substring(at + ANSWER_MARK.length).trim().takeIf { it.isNotEmpty() }
    } else {
        text
    }
}

/**
 * Uppercases only the first character and leaves the rest unchanged; an empty string is returned
 * as is.
 */
private fun capital(s: String): String = 
    if (s.isNotEmpty()) s.substring(0, 1).uppercase() + s.substring(1) else s

/** Пометка «не ходит» у ребёнка: причина, сообщение администратору, его разбор и ответ,
 *  кнопка сообщить или дописать. */
@Composable
fun AbsenceMark(
    flag: AbsenceFlag,
    /** Открыть окно сообщения; null — без кнопки. Если сообщить нужно — кнопка заметнее. */
    onReport: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        val report = flag.report
        // Only the presence of kind matters here: a non-null kind adds the critical tag and turns
        // the reason below bold magenta instead of normal grey.
        flag.kind?.let { Tag("не ходит", RowStatus.Crit) }
        flag.reason?.takeIf { it.isNotBlank() }?.let {
            Text(
                capital(it),
                fontSize = 13.sp,
                lineHeight = 17.sp,
                fontWeight = if (flag.kind != null) FontWeight.SemiBold else FontWeight.Normal,
                color = if (flag.kind != null) magenta700 else neutral700,
            )
        }
        // Сообщение уже отправлено и ждёт ответа.
        if (report != null) {
            // The leading space is part of the value, so a missing date leaves no double space in
            // the sentence.
            val date = report.createdAt?.let { " ${formatDate(it)}" } ?: ""
            // The sender's name is added only when another coach filed the report and the name is
            // not blank; the coach's own reports show no name.
            val whose = report.coachName?.takeIf { !report.byMe && it.isNotBlank() }?.let { " — $it" } ?: ""
            Text(
                "Сообщили администратору$date$whose, ждём ответа",
                fontSize = 13.sp, lineHeight = 17.sp, color = cyan700,
            )
        }
        // Разбор администратора — только когда открытого сообщения нет.
        if (flag.report == null && flag.handledAfterAnswer) {
            // listOfNotNull drops a missing date or name before joining with spaces. With no date
            // and name X, the line reads "Администратор разобрал — X".
            flag.handled?.let { handled ->
                val line = listOfNotNull(
                    "Администратор разобрал",
                    handled.at?.let(::formatDate),
                    handled.byName?.takeIf { it.isNotBlank() }?.let { "— $it" },
                ).joinToString(" ")
                Text(line, fontSize = 13.sp, lineHeight = 17.sp, color = neutral700)
            }
        }
        // Последний ответ администратора: актуальный — основным цветом, прежний — серым «Раньше».
        flag.lastAnswer?.let { ans ->
            val words = absenceAnswerWords(ans.outcome) ?: return@let
            val date = ans.at?.let(::formatDate)
            // A current answer is shown in the main ink colour. An older one is shown in grey and
            // prefixed with "Раньше".
            if (flag.answerIsCurrent) {
                Text(
                    buildString {
                        append("Администратор")
                        if (date != null) append(", $date")
                        append(": ")
                        append(words)
                    },
                    fontSize = 13.sp, lineHeight = 17.sp, color = ink,
                    fontStyle = FontStyle.Italic,
                )
            } else {
                Text(
                    buildString {
                        append("Раньше")
                        // The date carries a trailing comma here so the sentence reads "Раньше,
                        // date, администратор ответил: …".
                        if (date != null) append(", $date,")
                        append(" администратор ответил: ")
                        append(words)
                    },
                    fontSize = 13.sp, lineHeight = 17.sp, color = neutral700,
                    fontStyle = FontStyle.Italic,
                )
            }
        }
        // The button appears only when a callback is given. Its label switches to "Дописать" while
        // a report is open, and it is made more prominent (Secondary instead of Ghost) when
        // needsReport is set.
        if (onReport != null) {
            PoolButton(
                text = if (flag.report != null) "Дописать администратору" else "Сообщить администратору",
                onClick = onReport,
                variant = if (flag.needsReport) PoolButtonVariant.Secondary else PoolButtonVariant.Ghost,
                fillWidth = true,
                iconRes = Res.drawable.ic_paper_plane_right,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/** Окно сообщения администратору о ребёнке, который не ходит; если я уже сообщал —
 *  дописать можно только непустую записку. */
@Composable
fun AbsenceReportDialog(
    athleteId: String,
    name: String,
    flag: AbsenceFlag?,
    viewModel: CoachViewModel,
    onClose: () -> Unit,
) {
    // These values live only while the dialog is in composition, so reopening it starts with an
    // empty note and no error.
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val pending = flag?.report
    // Only a pending report filed by this coach counts as mine; that switches the dialog to append
    // mode and makes the note required.
    val mine = pending?.byMe == true
    // Tapping outside the dialog is ignored while a send is running, so the request cannot be
    // orphaned by closing the dialog.
    PoolDialog(
        title = if (mine) "Дописать администратору" else "Не ходит — сообщить администратору",
        onDismiss = { if (!busy) onClose() },
        confirm = {
            PoolButton(
                "Отмена", onClose,
                variant = PoolButtonVariant.Secondary, enabled = !busy,
            )
            PoolButton(
                text = if (mine) "Дописать" else "Сообщить",
                onClick = {
                    scope.launch {
                        // Setting busy disables both buttons and the note field until the request
                        // finishes, which stops double submission.
                        busy = true
                        error = null
                        // On success the dialog closes and the view model shows the toast. On
                        // failure the server message is shown, or a network hint if there is none.
                        viewModel.reportAbsence(athleteId, note).fold(
                            onSuccess = {
                                onClose()
                            },
                            onFailure = {
                                error = it.message ?: "Не ушло. Проверьте сеть и повторите."
                            },
                        )
                        // Reached after both outcomes, so a failed send re-enables the form for
                        // another try.
                        busy = false
                    }
                },
                enabled = !busy && (!mine || note.isNotBlank()),
            )
        },
        content = {
            Text(name, fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, color = ink)
            Text(
                flag?.reason?.takeIf { it.isNotBlank() }?.let { capital(it) }
                    ?: "Пометки «не ходит» нет — сколько тренировок пропущено, сервер посчитает сам и приложит к сообщению.",
                fontSize = 14.sp, lineHeight = 19.sp, color = if (flag?.kind != null) magenta700 else neutral700,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (mine) {
                    // The date of the coach's own pending report, with a leading space so it can
                    // be omitted cleanly.
                    val date = pending?.createdAt?.let { " ${formatDate(it)}" } ?: ""
                    "Вы уже сообщили$date — сообщение ждёт ответа. Записка ляжет к нему."
                } else {
                    // A pending report that is not mine was filed by another coach; a blank or
                    // missing name falls back to "другой тренер".
                    pending?.let {
                        val whose = it.coachName?.takeIf { coach -> coach.isNotBlank() }?.let { coach -> " тренер $coach" }
                            ?: " другой тренер"
                        val date = it.createdAt?.let { d -> " ${formatDate(d)}" } ?: ""
                        "Уже сообщил$whose$date. Ваше сообщение ляжет к нему, и ответ администратора придёт и вам."
                    } ?: "Администратор увидит сообщение в «Заявках», свяжется с семьёй и ответит вам — ответ придёт уведомлением и появится у ребёнка в составе."
                },
                fontSize = 13.5.sp, lineHeight = 18.sp, color = neutral700,
            )
            Spacer(Modifier.height(10.dp))
            PoolField(
                value = note,
                onValueChange = { note = it.take(500) },
                label = if (mine) "Что дописать" else "Что вы знаете сами — необязательно",
                placeholder = "например: мама писала — переезжают",
                singleLine = false,
                minLines = 3,
                enabled = !busy,
            )
            error?.let {
                // The error text appears under the field and stays until the next send attempt
                // clears it.
                Spacer(Modifier.height(8.dp))
                Text(it, fontSize = 13.5.sp, lineHeight = 18.sp, color = magenta700)
            }
        },
    )
}

/** Экран «Не ходят»: дети с пропусками и мои сообщения администратору. */
@Composable
fun CoachAbsenceScreen(viewModel: CoachViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Holds the flag whose report dialog is open; null means no dialog.
    var reportFor by remember { mutableStateOf<AbsenceFlag?>(null) }
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadAbsence() }
    // Подтверждение «Сообщить администратору» — здесь, один раз.
    PoolToastHost(state.message, viewModel::clearMessage)
    // Сперва те, о ком нужно сообщить администратору.
    val flagged = state.absence.values.sortedWith(
        compareByDescending<AbsenceFlag> { it.needsReport }
            .thenBy { it.kind == null }
            .thenByDescending { it.missed }
            .thenBy { it.name },
    )
    val reports = state.absenceReports

    // Pull-to-refresh shows absenceLoading and reloads through the same loadAbsence call as the
    // first load.
    PoolRefreshBox(state.absenceLoading, onRefresh = viewModel::loadAbsence) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    ScreenHeader(
                        "Не ходят",
                        "ни разу не были или давно не были",
                        onBack = onBack,
                    )
                    Text(
                        "Дети ваших групп, которые ни разу не пришли или пропустили много " +
                            "тренировок подряд. Больничный и отменённые тренировки пропуском " +
                            "не считаются. Сообщите администратору — он свяжется с семьёй и " +
                            "ответит вам здесь.",
                        fontSize = 13.5.sp, lineHeight = 18.sp,
                        color = neutral700,
                    )
                }
            }
            when {
                // Until the first load is ready, only the spinner is shown below the header,
                // whatever the lists hold.
                !state.absenceReady -> item {
                    Column(
                        Modifier.fillMaxWidth().padding(top = 60.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
                        Spacer(Modifier.height(8.dp))
                        Text("Сверяем посещения", fontSize = 13.sp, color = neutral700)
                    }
                }
                // The error screen replaces the content only when both lists are empty. If data
                // from an earlier load exists, it stays visible after a failed refresh.
                state.absenceFailed && flagged.isEmpty() && reports.isEmpty() -> item {
                    ErrorState(
                        title = "Список не загрузился",
                        text = "Проверьте интернет и попробуйте ещё раз.",
                        onRetry = viewModel::loadAbsence,
                    )
                }
                else -> {
                    item {
                        Column(Modifier.padding(horizontal = poolScreenPadding)) {
                            // The count is added to the heading only when the list is not empty.
                            SectionKicker(if (flagged.isEmpty()) "Не ходят" else "Не ходят · ${flagged.size}")
                        }
                    }
                    // The "nobody missing" text is held back during a reload so it does not flash
                    // before the new data arrives.
                    if (flagged.isEmpty() && !state.absenceLoading) {
                        item { Text(
                            "Никто давно не пропадал — когда кто-то не появляется, это отобразится здесь.",
                            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp),
                            fontSize = 13.5.sp, lineHeight = 18.sp,
                            color = neutral700,
                        ) }
                    }
                    // The "flag-" and "report-" prefixes keep the two item sets' keys from
                    // colliding in this single LazyColumn, even if an athlete id equals a report
                    // id.
                    items(flagged, key = { "flag-${it.athleteId}" }) { flag ->
                        Column(Modifier.fillMaxWidth().poolBlock()) {
                            Text(flag.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                            // A callback is always passed here, so every listed child shows the
                            // report button.
                            AbsenceMark(flag, onReport = { reportFor = flag }, Modifier.padding(top = 4.dp))
                        }
                    }

                    // Мои сообщения администратору, без пересортировки.
                    if (reports.isNotEmpty()) {
                        item {
                            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                                SectionKicker("Мои сообщения · ${reports.size}")
                            }
                        }
                        // Reports keep the order they have in state; only the flags above are
                        // sorted.
                        items(reports, key = { "report-${it.id}" }) { report ->
                            AbsenceReportRow(report)
                        }
                    }
                    item {
                        Text(
                            "Администратор разбирает по дороге: отпустит ребёнка, исправит отмену или кликнет " +
                                "семье. Как только исход по записи станет неизменным, то есть терминальным, как " +
                                "сдвиг или автоматически закрытый отчёт, пришлём уведомление. Промежуточный клик " +
                                "по телефону пока тихий.",
                            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 12.dp),
                            fontSize = 12.5.sp, lineHeight = 17.sp,
                            color = neutral700,
                        )
                    }
                }
            }
        }
    }
    // The dialog is placed outside the list so it survives scrolling. Its close callback clears
    // reportFor, which removes it from composition.
    reportFor?.let { flag ->
        AbsenceReportDialog(flag.athleteId, flag.name, flag, viewModel) { reportFor = null }
    }
}

/** Строка моего сообщения: исход, группа, даты и ответ администратора или записка. */
@Composable
private fun AbsenceReportRow(report: CoachAbsenceReport) {
    // A report counts as answered when its status is "approved" or its answered flag is set. That
    // decision picks the row status, the outcome title and whether the review date and reviewer
    // are shown.
    val answered = report.status == "approved" || report.answered
    val answerWords = absenceAnswerWords(report.answer)
    // Missing meta parts are dropped before joining with " · ". The comment prefers the
    // administrator's words, capitalized, and falls back to the non-blank note, labelled by
    // whether this coach wrote it.
    InboxRow(
        status = if (answered) RowStatus.Ok else RowStatus.Wait,
        subject = report.childName?.takeIf { it.isNotBlank() } ?: "Ребёнок",
        meta = listOfNotNull(
            if (answered) report.outcomeTitle ?: "Ответ администратора" else "ждёт ответа",
            report.groupName?.let { "«$it»" },
            report.createdAt?.let { "сообщили ${formatDate(it)}${if (!report.byMe) " (другой тренер)" else ""}" },
            report.reviewedAt?.takeIf { answered }?.let { "ответ ${formatDate(it)}" },
            report.reviewedByName?.takeIf { answered && it.isNotBlank() },
            report.reason?.takeIf { it.isNotBlank() }?.let { "тогда: $it" },
        ).joinToString(" · "),
        comment = answerWords?.let(::capital)
            ?: report.note?.takeIf { it.isNotBlank() }?.let {
                "${if (report.byMe) "Вы писали" else "Записка тренера"}: «$it»"
            },
    )
}
