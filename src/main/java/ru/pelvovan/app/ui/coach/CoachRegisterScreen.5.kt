package ru.pelvovan.app.ui.coach

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.poolInstant

/** True when the parent warned of absence and the entry is canceled, or missed without being late. */
fun warnedAbsence(entry: RosterEntry): Boolean =
    entry.warnedAt != null &&
        (entry.status == "canceled" || (entry.status == "missed" && (entry.lateMinutes ?: 0) <= 0))

/** Wording for the parent's absence warning, with the reason when one was given. */
private fun warnedAbsenceWords(entry: RosterEntry): String {
    // A blank or whitespace-only reason counts as none, so the wording never ends with empty
    // quotes.
    val reason = entry.warnReason?.trim()?.takeIf { it.isNotEmpty() }
    val tail = reason?.let { ": «$it»" } ?: ""
    return "родитель предупредил, что не придёт$tail"
}

/** Asks for confirmation before marking present an athlete whose parent warned of absence. */
@Composable
fun WarnedCameDialog(
    entry: RosterEntry,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    PoolDialog(
        title = "Всё равно отметить «был»?",
        onDismiss = onClose,
        actions = {
            PoolButton("Не отмечать", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Был", onClick = onConfirm)
        },
    ) {
        Text(
            "${entry.fullName}: ${warnedAbsenceWords(entry)}. " +
                "Отмечайте, только если ребёнок всё-таки пришёл: тренировка спишется с абонемента.",
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}

@Composable
private fun MoveSessionDialog(
    session: Session,
    viewModel: CoachViewModel,
    onClose: () -> Unit,
) {
    // Only the first ten characters of session.date become the day text. They are kept in state,
    // so later edits survive recomposition.
    var day by remember { mutableStateOf(session.date.take(10)) }
    val time = rememberTimeChoice(formatTime(session.startsAt), "16:15")
    var reason by remember { mutableStateOf("") }

    // The move is only allowed to a moment that is still ahead.
    val moment = poolInstant(day, time.asText())
    // The result only enables or disables the move button. The moment is recomputed on every
    // recomposition from the current day and time.
    val ahead = isAhead(moment)

    PoolDialog(
        title = "Перенести тренировку",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                label = "Перенести",
                onClick = remember(moment, viewModel, onClose) {
                    {
                        // Without a readable moment nothing is moved; the dialog closes either way.
                        if (moment != null) {
                            // The lambda is remembered without reason as a key, yet reading the
                            // delegated reason here still gets its value at click time. Leading
                            // and trailing spaces are trimmed off.
                            viewModel.moveSession(moment, reason.trim())
                        }
                        onClose()
                    }
                },
                enabled = ahead,
            )
        },
    ) {
        moveSessionDialogContent(session, time, ahead, day, { day = it }, reason, { reason = it })
    }
}
