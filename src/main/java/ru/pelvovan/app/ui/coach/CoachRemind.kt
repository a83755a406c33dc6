/*
 * Builds the coach's reminder tools: text helpers for payment status and month, a check for
 * whether a medical certificate reminder is due, per-day reminder keys stored in CoachState, a
 * one-line summary of send results, and two confirmation dialogs. The dialogs send nothing
 * themselves. They pass the chosen kinds to onRemind, or call onConfirm, and the caller does the
 * sending. The kind strings below are shared by the dialog callbacks, the day keys and the
 * summary, so every part must use the same values.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Pair

import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.ui.admin.monthName

/**
 * These are the kind values passed to onRemind and built into remindKey. remindSummary treats any
 * kind other than REMIND_PAYMENT as the certificate kind.
 */
const val REMIND_PAYMENT = "payment"
const val REMIND_CERT = "cert"

/** Название месяца оплаты с заглавной буквы; null, если месяц не задан. */
fun payMonthTitle(payMonth: String?): String? =
    payMonth?.takeIf { it.length >= 7 }?.let(::monthName)?.let { it.replaceFirstChar(Char::uppercaseChar) }

/** Подпись и тональность статуса оплаты для [Tag]; null для неизвестного статуса. */
fun payWords(status: String?): Pair<String, RowStatus>? = when (status) {
    "unpaid" -> "не оплачен" to RowStatus.Crit
    "paid" -> "оплачен" to RowStatus.Ok
    "free" -> "оплачивать не нужно" to RowStatus.Info
    "none" -> "квитанции нет" to RowStatus.Info
    else -> null
}

/** Метка статуса оплаты с месяцем впереди, если он известен. */
@Composable
fun PayTag(status: String?, payMonth: String?) {
    // A null or unknown status returns before anything is drawn, so no tag appears at all.
    val (words, tone) = payWords(status) ?: return
    // payMonthTitle gives null for a missing month or one shorter than seven characters. In that
    // case the tag shows only the words, for example "оплачен".
    val month = payMonthTitle(payMonth)
    Tag(if (month != null) "$month: $words" else words, tone)
}

/**
 * Нужно ли напоминать о справке: есть проблема с допуском, кроме случая, когда справка
 * не обязательна, а статус здоровья ещё ожидает проверки.
 */
fun certToRemind(
    certValidTo: String?,
    certRequired: Boolean?,
    cleared: Boolean?,
    healthStatus: String?,
): Boolean =
    admissionIssue(certValidTo, today(), certRequired, cleared, healthStatus) != null &&
        (certRequired != false || healthStatus != "pending")

/** Размер пачки напоминаний. */
const val REMIND_CHUNK = 200

/**
 * The key joins the day, the kind and the athlete id with '|'. For example, day D, kind "cert" and
 * athlete A give "D|cert|A".
 */
fun remindKey(day: String, kind: String, athleteId: String) = "$day|$kind|$athleteId"

/**
 * This is true only if today's key is in reminded. Keys from earlier days carry another day, so
 * they never match and the check starts over each day.
 */
fun CoachState.remindedToday(kind: String, athleteId: String): Boolean =
    remindKey(today(), kind, athleteId) in reminded

// ── Напоминание с уведомлением ───────────────────────────────────────────────

/** Итог отправки напоминаний по каждому типу одной строкой. */
fun remindSummary(tallies: List<Pair<String, RemindTally>>, many: Boolean): String {
    // An empty tally list gives an empty string.
    if (tallies.isEmpty()) return ""
    // Всё отправлено и повторов нет.
    if (tallies.all { (_, t) -> t.sent > 0 && t.already == 0 }) {
        // This is reached only when every kind sent something and nothing was skipped. The total
        // adds up sent over all kinds, and the number is shown only when many is true.
        val total = tallies.sumOf { (_, t) -> t.sent }
        return if (many) "Напоминание отправлено: $total" else "Напоминание отправлено"
    }
    // Ничего не ушло: по каждому типу сегодня уже напоминали.
    if (tallies.all { (_, t) -> t.sent == 0 && t.already > 0 }) return "Сегодня уже напоминали"
    // Mixed outcomes give one sentence per kind, joined by ". ". For example, payment with sent 3,
    // already 2 and many true gives "Об оплате — отправлено: 3, сегодня уже напоминали: 2". A kind
    // with both counts at zero says "напоминать не о чем".
    return tallies.joinToString(". ") { (kind, t) ->
        val about = if (kind == REMIND_PAYMENT) "Об оплате" else "О справке"
        val sent = if (many) "отправлено: ${t.sent}" else "отправлено"
        val already = if (many) "сегодня уже напоминали: ${t.already}" else "сегодня уже напоминали"
        val parts = listOfNotNull(
            sent.takeIf { t.sent > 0 },
            already.takeIf { t.already > 0 },
            "напоминать не о чем".takeIf { t.sent == 0 && t.already == 0 },
        )
        "$about — ${parts.joinToString(", ")}"
    }
}

/**
 * Each button passes its kinds to onRemind and does not call onClose. Closing after a choice is up
 * to the caller.
 */
@Composable
fun RemindParentDialog(
    name: String,
    pay: Boolean,
    certIssue: String?,
    payMonth: String?,
    payDone: Boolean,
    certDone: Boolean,
    onRemind: (List<String>) -> Unit,
    onClose: () -> Unit,
) {
    val month = payMonthTitle(payMonth)
    // Whether a certificate reminder is offered depends only on certIssue being non-null. Its text
    // is then shown as given.
    val cert = certIssue != null
    PoolDialog(
        title = "Напомнить родителю",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
        },
    ) {
        // both decides whether the combined button exists. It also decides whether the
        // single-topic buttons drop to the Secondary variant.
        val both = pay && cert
        Text(name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = ink, lineHeight = 20.sp)
        // For example, pay true, month null and certIssue "X" give "месяц не оплачен · X". When
        // pay is false, only certIssue is shown.
        Text(
            text = listOfNotNull(
                (month?.let { "$it не оплачен" } ?: "месяц не оплачен").takeIf { pay },
                certIssue,
            ).joinToString(" · "),
            fontSize = 14.sp, color = neutral700, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Читается по выбору: «об оплате — основному, о справке — обоим».
        val what = listOfNotNull(
            "Об оплате — основному родителю.".takeIf { pay },
            "О справке — обоим родителям.".takeIf { cert },
        ).joinToString(" ")
        Text(
            "$what Сообщение придёт в приложение и личный кабинет.",
            fontSize = 13.5.sp, color = neutral700, lineHeight = 18.sp,
        )
        // Темы, о которых сегодня уже напоминали, повторно не отправятся.
        val done = listOfNotNull(
            "об оплате".takeIf { pay && payDone },
            "о справке".takeIf { cert && certDone },
        )
        // A topic is listed only if it is both offered and already done today. payDone is ignored
        // when pay is false.
        if (done.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Сегодня вы уже напоминали ${done.joinToString(" и ")} — " +
                    "второй раз за день сообщение не уйдёт.",
                fontSize = 13.5.sp, color = neutral700, lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With both topics, the combined button keeps PoolButton's default variant. With
            // neither pay nor cert, the column is empty and only "Отмена" remains.
            if (both) {
                PoolButton(
                    "Об оплате и справке",
                    onClick = { onRemind(listOf(REMIND_PAYMENT, REMIND_CERT)) },
                    fullWidth = true,
                )
            }
            if (pay) {
                PoolButton(
                    "Об оплате",
                    onClick = { onRemind(listOf(REMIND_PAYMENT)) },
                    variant = if (both) PoolButtonVariant.Secondary else PoolButtonVariant.Primary,
                    fullWidth = true,
                )
            }
            if (cert) {
                PoolButton(
                    "О справке",
                    onClick = { onRemind(listOf(REMIND_CERT)) },
                    variant = if (both) PoolButtonVariant.Secondary else PoolButtonVariant.Primary,
                    fullWidth = true,
                )
            }
        }
    }
}

/** Подтверждение группового напоминания об оплате. */
@Composable
fun RemindAllDialog(
    groupName: String,
    count: Int,
    payMonth: String?,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    // The month is lowercased because it sits mid-sentence. Without a usable month, the text says
    // "этот месяц" instead.
    val month = payMonthTitle(payMonth)?.lowercase() ?: "этот месяц"
    PoolDialog(
        title = "Напомнить об оплате?",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Напомнить", onClick = onConfirm)
        },
    ) {
        // plural picks the word form that matches count. count only feeds this text, and the
        // dialog shows it whatever its value, zero included.
        Text(
            "$groupName: $month не оплачен у ${plural(count, "ребёнка", "детей", "детей")}. " +
                "Основному родителю каждого придёт сообщение в приложение и личный кабинет.",
            fontSize = 14.sp, color = ink, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(8.dp))
        // This note is only text. Nothing in this dialog filters out parents who were already
        // reminded.
        Text(
            "Кому сегодня об оплате уже напоминали, второй раз не напишем.",
            fontSize = 13.5.sp, color = neutral700, lineHeight = 18.sp,
        )
    }
}
