package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.local.PendingMark
import ru.pelvovan.app.data.remote.AwardGiven
import ru.pelvovan.app.data.remote.MarkResponse
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.userMessage

private fun rosterRowGiveAttendance(viewModel: CoachViewModel, entry: RosterEntry) { viewModel.giveAward(entry.athleteId, "medal", "attendance") }

private fun rosterRowGiveDiscipline(viewModel: CoachViewModel, entry: RosterEntry) { viewModel.giveAward(entry.athleteId, "medal", "discipline") }

private fun rosterRowGiveEffort(viewModel: CoachViewModel, entry: RosterEntry) { viewModel.giveAward(entry.athleteId, "medal", "effort") }

private fun rosterRowGiveCloud(viewModel: CoachViewModel, entry: RosterEntry) { viewModel.giveAward(entry.athleteId, "cloud") }

@Composable
private fun AwardButton(title: String, award: AwardGiven?, onRemove: (AwardGiven) -> Unit, onGive: () -> Unit) {
    val text = if (award != null) "✓ $title" else title
    // The click removes the award if it is given, otherwise gives it.
    PoolButton(text, {
            val a = award
            if (a != null) onRemove(a) else onGive()
        }, if (award != null) PoolButtonVariant.Primary else PoolButtonVariant.Secondary, compact = true)
}

/**
 * Why this award can't be taken back, or null if it can.
 */
fun awardRemovalRefusal(award: AwardGiven): String? = when {
    // Spent awards are checked first, so a spent attendance medal gets this message.
    award.spent -> "Эта награда уже ушла в кубок — снять её нельзя: кубок ребёнок получил, и родителю о нём сказали"
    award.reason == "attendance" -> "Медаль за тренировку снимается отметкой «не был», а не кнопкой"
    else -> null
}

/**
 * Message for a failed award removal; a not-found answer from the server is
 * replaced by a fixed line saying the award stayed.
 */
internal suspend fun awardRemovalError(e: Throwable): String {
    val why = e.userMessage()
    // Both "Не найдено" and any message starting with "Cannot " get the same fixed line.
    return if (why == "Не найдено" || why.startsWith("Cannot ")) {
        "Этот сервер ещё не умеет снимать награды — награда осталась."
    } else why
}

/**
 * Message for a comment that failed to save; a not-found answer from the server is
 * replaced by a fixed line saying the comment was not saved.
 */
internal suspend fun commentError(e: Throwable): String {
    val why = e.userMessage()
    return if (why == "Не найдено" || why.startsWith("Cannot ")) {
        "Этот сервер ещё не принимает комментарий отдельно от отметки — комментарий не сохранён."
    } else why
}

/**
 * Summary of the awards removed and kept when marks were taken back, or null when
 * there is nothing to report.
 */
internal fun awardsNote(r: MarkResponse): String? = listOfNotNull(
    "Снято наград за эту тренировку: ${r.awardsRemoved}.".takeIf { r.awardsRemoved > 0 },
    "Ушедшие в кубок остались: ${r.awardsKept} — их уже не снять.".takeIf { r.awardsKept > 0 },
).joinToString(" ").takeIf { it.isNotBlank() }

/**
 * The row's metadata: coloured notes shown for a roster entry.
 */
private fun rosterMeta(entry: RosterEntry, waiting: PendingMark? = null): List<Pair<String, Color>> = buildList {
    waiting?.let {
        // A pending mark with status "booked" means a mark being taken back, not one being set.
        val verb = if (it.status == "booked") "снятие отметки ждёт связи" else "отметка ждёт связи"
        add(verb to cyan700)
    }
    // Guest kinds are never in the group, so they get no "left group" note.
    if (entry.leftGroup && entry.kind !in GUEST_KINDS) {
        // A blank leave date counts as none, giving the note without a date.
        val since = entry.leftOn?.takeIf { s -> s.isNotBlank() }
        add((since?.let { "ушёл из группы ${formatDate(it)}" } ?: "ушёл из группы") to neutral700)
    }
    if (entry.notBooked) {
        add("записан в группу позже — отметьте «был», если приходил" to cyan700)
    }
    if (entry.kind == "makeup") {
        // With no home group, only the first phrase is shown.
        add(listOfNotNull("восстанавливает тренировку", entry.homeGroup).joinToString(" · ") to cyan700)
    }
    when (entry.kind) {
        "trial" -> add("пробная" to cyan700)
        "single" -> add("разовая" to cyan700)
        else -> Unit
    }
    warnNote(entry)?.let { add(it) }
}

/**
 * The family's warning as a coloured note, or null when none was sent.
 */
private fun warnNote(entry: RosterEntry): Pair<String, Color>? {
    // Without a warning time there is no note, even when late minutes or a reason are set.
    entry.warnedAt ?: return null
    // Zero or negative minutes count as no figure given.
    val late = entry.lateMinutes?.takeIf { it > 0 }
    val cancelled = entry.status == "canceled"
    // A cancellation wins over late minutes. Booked without minutes reads as "late" with no
    // figure, and any other status falls back to "won't come".
    val what = when {
        cancelled -> "не придёт"
        late != null -> "опоздает на $late мин"
        entry.status == "booked" -> "опоздает"
        else -> "не придёт"
    }
    // A reason that is blank after trimming is dropped, so no dangling " — " appears.
    val noted = listOfNotNull(what, entry.warnReason?.trim()?.takeIf { it.isNotEmpty() }).joinToString(" — ")
    val color = when (entry.status) { "canceled" -> magenta700; "booked" -> cyan700; else -> neutral700 }
    return noted to color
}

private val GUEST_KINDS = setOf("makeup", "single", "trial")
