/*
 * Shows a confirmation dialog for a payment into a month that already has a subscription, and
 * keeps the confirm button off until the admin picks a reason. Two pieces of local state, the
 * picked option index and the own-reason text, are folded into one reason string on every
 * recomposition. That string both gates the confirm button and is what onConfirm receives. The
 * message and consequence lines are built from the details of the OverlapAsk, PickReason draws
 * each option row, and READY_REASONS supplies the fixed options with their notes.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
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
import ru.pelvovan.app.core.design.Cyan
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.data.remote.OverlapAsk

/**
 * Confirmation for a payment over a month that is already paid. The admin has
 * to pick a reason (a ready one or their own text) before confirming; the
 * chosen reason is passed to [onConfirm].
 *
 * @param confirmText Label of the confirm button.
 */
@Composable
fun OverlapConfirmDialog(
    ask: OverlapAsk,
    busy: Boolean,
    confirmText: String,
    onCancel: () -> Unit,
    onConfirm: (reason: String) -> Unit,
) {
    // Index of the picked ready reason, or null while nothing is chosen yet.
    var chosen by remember { mutableStateOf<Int?>(null) }
    // Holds the own-reason text. It stays in state while a ready reason is picked, so switching
    // back to the own option restores what was typed.
    var own by remember { mutableStateOf("") }

    // "Own reason" trails the ready reasons; its text is used only once picked.
    val otherIdx = READY_REASONS.size
    // For example, with three ready reasons otherIdx is 3: chosen = 1 gives the phrase of the
    // second pair, chosen = 3 gives the trimmed own text, and null gives an empty string.
    val reason = when (val c = chosen) {
        null -> ""
        otherIdx -> own.trim()
        else -> READY_REASONS.getOrNull(c)?.first.orEmpty()
    }
    // A blank reason covers both cases where confirming must stay off: nothing picked, and the own
    // option with no text or only spaces.
    val canProceed = reason.isNotBlank()

    // onCancel serves both the dismiss request and the cancel button, so every way of closing
    // without confirming reports the same callback. The confirm click sends the reason computed in
    // this composition.
    PoolDialog(
        title = "Месяц уже оплачен",
        onDismiss = onCancel,
        actions = {
            PoolButton(
                text = "Отмена",
                onClick = onCancel,
                variant = PoolButtonVariant.Secondary,
            )
            PoolButton(
                text = if (busy) "Проводим…" else confirmText,
                onClick = { onConfirm(reason) },
                enabled = !busy && canProceed,
            )
        },
    ) {
        // Content is capped in height and scrolls on a short screen.
        Column(
            modifier = Modifier
                .heightIn(max = 340.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Server text wins unless it is blank.
            Text(
                text = ask.message.ifBlank { fallbackMessage(ask) },
                color = Ink,
                fontSize = 14.5.sp,
                lineHeight = 20.sp,
            )

            // The consequence in numbers.
            Spacer(Modifier.height(10.dp))
            // Derived from ask.details rather than the server message, so it shows the new
            // subscription count even when a server message is present.
            Text(
                text = consequence(ask),
                color = Magenta700,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
            )

            Spacer(Modifier.height(16.dp))
            Text(
                text = "За что продаём второй",
                color = Neutral700,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.6.sp,
            )

            // Ready options get indices 0 up to size − 1. These match the values the reason lookup
            // reads through getOrNull. The own option sits at otherIdx, just past them, so the
            // indices never collide.
            for ((i, r) in READY_REASONS.withIndex()) {
                PickReason(
                    selected = chosen == i,
                    title = r.first,
                    subtitle = r.second,
                    onClick = { chosen = i },
                )
            }
            PickReason(
                selected = chosen == otherIdx,
                title = "Напишу свою",
                subtitle = null,
                onClick = { chosen = otherIdx },
            )

            // The field is shown only while the own option is picked. Hiding it does not clear
            // own, but the reason ignores that text until the option is picked again.
            if (chosen == otherIdx) {
                Spacer(Modifier.height(6.dp))
                // take(200) caps the text at 200 characters. A longer paste keeps only its first
                // 200 characters.
                PoolField(
                    value = own,
                    onValueChange = { own = it.take(200) },
                    label = "Своими словами",
                    placeholder = "например: перевёлся из другой группы",
                    singleLine = false,
                    minLines = 2,
                    supportingText = "Пара слов — этого хватит",
                )
            }

            Spacer(Modifier.height(12.dp))
            Text(
                text = "Причина останется в абонементе и в отчёте: через месяц по ней " +
                    "поймут, что пара законна, и не будут искать ошибку.",
                color = Neutral700,
                fontSize = 13.sp,
                fontStyle = FontStyle.Italic,
                lineHeight = 17.5.sp,
            )
        }
    }
}

/** How many subscriptions the month will have after confirming, and the overpayment if any. */
private fun consequence(ask: OverlapAsk): String {
    val d = ask.details
    val month = monthTitle(d.month).ifBlank { "этот месяц" }
    // One more than the existing subscriptions, because confirming adds one; with 1 existing, the
    // text says 2.
    val count = d.subscriptions + 1
    // The overpayment is mentioned only when it is positive. toLong drops the fraction before
    // formatting, so 150.75 is passed to money as 150.
    val over = if (d.over > 0.0) ", переплата ${money(d.over.toLong())}" else ""
    return "Подтверждаете: абонементов за $month станет $count$over."
}

/**
 * Used only when the server message is blank. It restates paid against billed and the sum being
 * added, each truncated to whole units by toLong.
 */
private fun fallbackMessage(ask: OverlapAsk): String {
    val d = ask.details
    // Falls back to a generic month phrase when monthTitle yields a blank title, the same way
    // consequence does.
    val month = monthTitle(d.month).ifBlank { "этот месяц" }
    return "За $month уже получено ${money(d.paid.toLong())} при выставленных " +
        "${money(d.billed.toLong())}, и абонемент на этот срок есть. Ещё ${money(d.adding.toLong())} дадут переплату."
}

/**
 * One line of the reason picker: a ring plus the reason and, optionally, a note
 * explaining it.
 */
@Composable
private fun PickReason(
    selected: Boolean,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
) {
    // The whole row is clickable, so tapping the title or note selects the option. The padding
    // comes after clickable, so it lies inside the touch area and enlarges it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The selected mark stacks a 16dp cyan disk, a 13dp paper disk and a 5dp cyan dot. The
        // gap, (16 − 13) / 2 = 1.5dp, leaves a cyan ring as wide as the unselected outline.
        if (selected) {
            Box(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(Cyan),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(13.dp)
                        .clip(CircleShape)
                        .background(Paper),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(Cyan),
                    )
                }
            }
        } else {
            // Same size and top offset as the selected mark, so the text does not shift when the
            // selection changes.
            Box(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size(16.dp)
                    .border(1.5.dp, Divider, CircleShape),
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all the width left after the mark and spacer, so long titles
        // and notes wrap instead of overflowing the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.titleSmall)
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

/**
 * Ready-made reasons: the phrase that is sent as the reason, and a note on what
 * it means.
 */
private val READY_REASONS = listOf(
    "Добрал занятий" to "ходит чаще, чем даёт один абонемент",
    "Вторая дисциплина" to "плавание и ещё одна группа",
    "Деньги из выписки" to "платёж пришёл на счёт, и его надо записать",
)
