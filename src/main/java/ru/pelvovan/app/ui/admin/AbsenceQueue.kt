/*
 * Builds the administrator's screen pieces for coach reports that a child has stopped attending.
 * The pieces are a queue card, a dialog to answer the coach, and a dialog to write to the family.
 * AbsenceQueueRow reads a PoolRequest and its absence info. Each action button packs the request
 * and an outcome code into an AbsenceAnswerAsk and passes it to onAnswer. The caller then opens
 * AbsenceAnswerDialog with that ask, and the dialog hands back the trimmed note through onSend.
 * The family dialog starts from absenceFamilyDraft. Its send and dismiss are locked while the
 * caller reports busy. The two archive helpers turn a resolved request into a status word and a
 * note for archive cards.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.AbsenceQueueInfo
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone

/** Очередь сообщений тренеров «не ходит» для администратора: карточка сообщения,
 *  ответ тренеру и письмо семье. */

const val ABSENCE_KIND = "absence"

/**
 * Uppercases only the first character and leaves the rest unchanged. An empty string is returned
 * as is, so indexing [0] never fails.
 */
private fun String.capital() = if (isEmpty()) this else this[0].uppercase() + substring(1)

/** Исход для подписи в архиве, с маленькой буквы. */
fun absenceArchiveStatus(request: PoolRequest): String =
    (request.absence?.outcomeTitle ?: "разобрано").replaceFirstChar { it.lowercase() }

/** Ответ тренеру для архивной карточки. Если в ответе есть метка «ответ администратора:»,
 *  оставляем только текст после неё. Без ответа отдаём `reviewNote` как есть. */
fun absenceArchiveNote(request: PoolRequest): String? {
    // Only a non-blank absence answer wins. If absence is missing or the answer is blank, the code
    // falls through to reviewNote.
    val abs = request.absence
    if (abs != null) {
        val n = abs.answer?.trim().orEmpty()
        if (n.isNotEmpty()) {
            val marker = "ответ администратора:"
            val i = n.indexOf(marker)
            // For example, "Done, ответ администратора: придут в среду" yields "придут в среду".
            // If the marker ends the text, the trimmed tail is empty and the result is null, not
            // reviewNote. If there is no marker, the whole trimmed answer is returned.
            return if (i >= 0) n.substring(i + marker.length).trim().ifEmpty { null } else n
        }
    }
    return request.reviewNote
}

@Composable
fun AbsenceQueueRow(
    request: PoolRequest,
    onAnswer: (AbsenceAnswerAsk) -> Unit,
    onWrite: ((PoolRequest) -> Unit)? = null,
) {
    // When absence is missing, a default info object stands in so the code below can read fields
    // without null checks. The "not in a group" check further down still tests request.absence
    // itself, so that warning is not shown for requests without absence data.
    val a = request.absence ?: AbsenceQueueInfo()
    val phone = a.parentPhone?.takeIf { it.isNotBlank() }
    Row(modifier = Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.padding(top = 8.dp).size(9.dp).clip(CircleShape)
                .background(RowStatus.Wait.ink)
        )
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("${request.who} · не ходит", style = MaterialTheme.typography.titleMedium)
            // A missing reporter role counts as the coach. Any other role value is shown as
            // recorded by the administrator.
            val prefix = if (a.reporterRole == "coach" || a.reporterRole == null) "Сообщил тренер"
                else "Записал администратор"
            Text(
                prefix +
                    (a.coachName?.takeIf { it.isNotBlank() }?.let { " $it" } ?: "") +
                    (request.createdAt?.let { ", ${formatDate(it)}" } ?: ""),
                color = cyan700, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
            )
            // Blank reasons are skipped. The reason is shown with its first letter capitalized.
            a.reason?.takeIf { it.isNotBlank() }?.let {
                Text(it.capital(), color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
            }
            (a.groupsNow.ifEmpty { a.groups }).takeIf { it.isNotEmpty() }?.let {
                Text(
                    it.joinToString(", ") { g ->
                        "«${g.name}»" + (g.coachName?.takeIf { c -> c.isNotBlank() }?.let { c -> " — $c" } ?: "")
                    },
                    color = neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                )
            }
            // Актуальное состояние воспитанника показываем отдельно и только когда
            // оно изменилось с момента сообщения.
            if (request.absence != null && a.reasonNow == null && a.groupsNow.isEmpty()) {
                // Ребёнок сейчас ни в одной группе.
                Text(
                    "Сейчас ребёнок не в группе — отчислен или в архиве",
                    color = magenta700, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
                )
            } else if (a.reasonNow != null && a.reasonNow != a.reason) {
                // «Сейчас» только когда оно отличается от причины из сообщения —
                // повтор того же ничего не добавляет.
                Text(
                    "Сейчас: ${a.reasonNow}",
                    color = magenta700, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
                )
            }
            // Name and formatted phone are joined with " · ", and blank parts drop out. For
            // example, only a phone gives "Родитель: <phone>", and neither gives no line at all.
            listOfNotNull(a.parentName?.takeIf { it.isNotBlank() }, phone?.let { formatPhone(it) })
                .joinToString(" · ").takeIf { it.isNotBlank() }?.let {
                    Text("Родитель: $it", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                }
            request.comment?.takeIf { it.isNotBlank() }?.let {
                Text("«$it»", color = Ink, fontSize = 14.5.sp, fontStyle = FontStyle.Italic, lineHeight = 19.sp)
            }
            // Each extra note is one line. A note without text reads as "<who> тоже сообщает",
            // with the date appended when known. The author defaults to "тренер" when the name is
            // blank.
            a.notes.forEach { n ->
                val who = n.byName?.takeIf { it.isNotBlank() } ?: "тренер"
                val whenT = n.at?.let { ", ${formatDate(it)}" }.orEmpty()
                val body = if (n.text.isNullOrBlank()) "$who тоже сообщает$whenT"
                else "$who$whenT: «${n.text}»"
                Text(body, color = Ink, fontSize = 13.5.sp, fontStyle = FontStyle.Italic, lineHeight = 18.sp)
            }
            FlowRow(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (phone != null) {
                    // Keeps only the digits and prefixes "+". For example, "+7 (900) 000-00-00"
                    // becomes "tel:+79000000000". A stored number without a country code would get
                    // "+" anyway.
                    PoolButton(
                        "Позвонить", { openUrl("tel:+" + phone.filter(Char::isDigit)) },
                        variant = PoolButtonVariant.Secondary, icon = Res.drawable.ic_phone, small = true,
                    )
                }
                // Написать семье можно только когда известен родитель.
                if (onWrite != null && !a.parentId.isNullOrBlank()) {
                    PoolButton("Написать семье", { onWrite(request) }, variant = PoolButtonVariant.Secondary, small = true)
                }
                // Если ребёнка уже перевели — ответ «переведён»; иначе, если он ещё
                // в группе, — «будет ходить».
                val moved = a.movedTo
                // A transfer takes priority over "will attend". When the child is in no current
                // group and has not moved, neither button appears. For two groups A and B, the
                // label and the toGroup value are both "A, B".
                if (moved.isNotEmpty()) {
                    val names = moved.joinToString(", ") { it.name }
                    PoolButton("Переведён в «$names» — ответить", { onAnswer(AbsenceAnswerAsk(request, "transferred", names)) }, small = true)
                } else if (a.groupsNow.isNotEmpty()) {
                    PoolButton("Будет ходить", { onAnswer(AbsenceAnswerAsk(request, "will_attend")) }, small = true)
                }
                // The "note" outcome is the only one whose dialog demands text. The three buttons
                // from here on are always shown, whatever the child's state.
                PoolButton(
                    "Ответить тренеру", { onAnswer(AbsenceAnswerAsk(request, "note")) },
                    variant = PoolButtonVariant.Secondary, small = true,
                )
                // Per the dialog text, "seen" closes the message with a short acknowledgement to
                // the coach, while "closed" closes it with no reply.
                PoolButton("Принято", { onAnswer(AbsenceAnswerAsk(request, "seen")) }, variant = PoolButtonVariant.Secondary, small = true)
                PoolButton("Закрыть", { onAnswer(AbsenceAnswerAsk(request, "closed")) }, variant = PoolButtonVariant.Secondary, small = true)
            }
            Text(
                "Отчислить или перевести — в кабинете администратора: «Заявки» → «Не ходит». " +
                    "После отчисления тренеру ответ уйдёт сам.",
                modifier = Modifier.padding(top = 5.dp),
                color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp,
            )
        }
    }
}

/** Черновик сообщения семье: админ видит и правит его перед отправкой. */
fun absenceFamilyDraft(request: PoolRequest): String {
    // Takes the first non-empty name from the absence child name, then the athlete name, both
    // trimmed. If neither is present, it uses the generic word "ребёнок", so the sentence is never
    // missing its subject.
    val first = request.absence?.childFirstName?.trim()?.takeIf { it.isNotEmpty() }
        ?: request.athleteName?.trim()?.takeIf { it.isNotEmpty() }
        ?: "ребёнок"
    return "Здравствуйте! Тренер сообщил, что вы не ходите на тренировки. Будет ли $first посещать занятия?"
}

@Composable
fun AbsenceWriteDialog(
    request: PoolRequest,
    busy: Boolean,
    error: String?,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Keyed by request id, so opening the dialog for another request resets the text to that
    // request's draft. Edits survive recomposition for the same request.
    var text by remember(request.id) { mutableStateOf(absenceFamilyDraft(request)) }
    val parent = request.absence?.parentName?.takeIf { it.isNotBlank() }
    // Outside taps are ignored while a send is in flight. Cancel is likewise disabled then, so the
    // dialog stays until the caller clears busy.
    PoolDialog(
        title = "Написать семье",
        onDismiss = { if (!busy) onClose() },
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            PoolButton(
                if (busy) "Отправляем…" else "Отправить",
                { onSend(text.trim()) },
                enabled = !busy && text.trim().length >= 3,
            )
        },
    ) {
        Text(
            request.who,
            color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
        )
        Text(
            (parent?.let { "Родитель: $it. " } ?: "") +
                "Сообщение уйдёт в переписку с бассейном, ответ семьи придёт в «Чаты». Текст можно поправить.",
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Input beyond 2000 characters is cut off instead of rejected, so pasting a long text
        // keeps its first 2000 characters.
        PoolField(
            value = text, onChange = { text = it.take(2000) }, label = "Сообщение семье",
            singleLine = false, minLines = 3,
        )
        // The caller supplies the error. It is shown under the field until the caller clears it.
        error?.let {
            Text(it, modifier = Modifier.padding(top = 6.dp), color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
    }
}

@Composable
fun AbsenceAnswerDialog(
    ask: AbsenceAnswerAsk,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Starts empty every time the dialog enters composition. The caller decides how long it stays
    // there.
    var note by remember { mutableStateOf("") }
    val needsText = ask.outcome == "note"
    // Only the "note" outcome needs text, at least three trimmed characters. Every other outcome
    // can be sent with an empty note.
    val ready = !(needsText && note.trim().length < 3)
    // Unknown outcome codes fall to the generic "answer the coach" title, as "note" does.
    val title = when (ask.outcome) {
        "will_attend" -> "Будет ходить — ответить тренеру"
        "seen" -> "Принято — закрыть сообщение"
        "closed" -> "Закрыть сообщение"
        "transferred" -> "Переведён — ответить тренеру"
        else -> "Ответить тренеру"
    }
    PoolDialog(
        title = title,
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                if (ask.outcome == "seen" || ask.outcome == "closed") "Закрыть сообщение"
                else "Ответить",
                { onSend(note.trim()) },
                enabled = ready,
            )
        },
    ) {
        Text(
            ask.request.who,
            color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
        )
        Text(
            when (ask.outcome) {
                "will_attend" -> "Тренер получит ответ «будет ходить», строка ребёнка в «На обзвон» станет разобранной."
                "seen" -> "Сообщение закроется, тренер получит короткий ответ «принято к сведению». Ребёнок останется в «На обзвон», пока с семьёй не поговорят."
                "closed" -> "Сообщение закроется, тренеру ничего не уйдёт. Ребёнок останется в «На обзвон», пока с семьёй не поговорят."
                "transferred" -> "Тренер получит ответ «переведён в группу «${ask.toGroup.orEmpty()}»»."
                else -> "Ответ словами — например «не дозвонились, пробуем ещё». Строка в «На обзвон» останется."
            },
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        // For "closed", the field is hidden, so the note stays empty and onSend receives "".
        if (ask.outcome != "closed") {
            Spacer(Modifier.height(10.dp))
            PoolField(
                value = note, onChange = { note = it.take(500) },
                label = if (needsText) "Ответ тренеру" else "Пара слов тренеру — необязательно",
                placeholder = if (needsText) "например: не дозвонились, пробуем ещё"
                    else "например: с понедельника придут",
                singleLine = false, minLines = 3,
            )
        }
    }
}
