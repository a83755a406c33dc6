/*
 * Shared Compose building blocks for the pool app screens: a card modifier and card box, loading,
 * empty and error states, pull-to-refresh that also refreshes silently on return, a consent
 * checkbox with legal links, certificate status chips and inbox cards. Most pieces take their look
 * from shared colour and size values such as poolScreenPadding and poolCorner. They build on
 * poolBlock as their common card shape. admissionIssue and CertChip read the same certificate
 * inputs in the same priority order, with cleared first, then the required flag, then the expiry
 * date. Dates are compared as plain strings. CertChip uses the private addDays and daysInMonth
 * helpers to look ten days ahead.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_check_circle
import ru.pelvovan.app.resources.ic_megaphone

/**
 * Both addresses are opened from PoolLegalLinks through openUrl.
 */
const val POOL_CONSENT_URL = "https://demo.pool-app.example/privacy/consent/"
const val POOL_POLICY_URL = "https://demo.pool-app.example/privacy/"

/** Non-composable card modifier: outer padding, rounded fill with border, optional click, inner padding. */
fun Modifier.poolBlock(
    fill: Color = poolCard,
    line: Color = poolCardLine,
    gap: Dp = 5.dp,
    onClick: (() -> Unit)? = null,
): Modifier {
    // The order of the chain matters. The outer padding comes before clip, so the spacing around
    // the card is neither filled nor clickable. clickable sits after the clip and border, so its
    // ripple stays inside the rounded shape. The inner padding is applied last, so it only insets
    // the content.
    val shp = RoundedCornerShape(poolCorner)
    return this
        .padding(horizontal = poolScreenPadding, vertical = gap)
        .clip(shp)
        .background(fill)
        .border(1.dp, line, shp)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = 14.dp, vertical = 12.dp)
}

/** Magenta rail down the left edge of an unread card; nothing when read. */
fun Modifier.unreadRail(unread: Boolean): Modifier =
    if (!unread) this else drawBehind {
        // x is measured from the left of the element the modifier is on. It is poolScreenPadding
        // minus 4dp, and the bar is 3dp wide. So when the card is inset by poolScreenPadding, as
        // poolBlock does, the rail ends 1dp before the card edge. It spans from 8dp to height
        // minus 8dp, for example 56dp tall gives a 40dp bar.
        drawRect(magenta600, Offset(poolScreenPadding.toPx() - 4.dp.toPx(), 8.dp.toPx()), Size(3.dp.toPx(), size.height - 16.dp.toPx()))
    }

@Composable
fun PoolCardBox(modifier: Modifier = Modifier, title: String? = null, content: @Composable () -> Unit) {
    Column(
        modifier = modifier.fillMaxWidth().poolBlock(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (title != null) {
            // The optional title is shown upper-cased above the content. With a null title, the
            // content starts at the top of the card.
            Text(title.uppercase(), color = cyan700, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(bottom = 6.dp))
        }
        content()
    }
}

@Composable
fun Chip(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant, modifier: Modifier = Modifier) {
    // Цвет сводится к тону Tag.
    val tone = when (color) {
        // The colour is matched with equality against fixed values. Any other colour, including
        // the default onSurfaceVariant, falls through to RowStatus.Ok.
        magenta700, magenta, magenta600 -> RowStatus.Crit
        cyan, cyan700, cyan600 -> RowStatus.Wait
        neutral700, neutral600 -> RowStatus.Info
        else -> RowStatus.Ok
    }
    Tag(text, tone, modifier)
}

@Composable
fun Loading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = cyan, trackColor = neutral200)
    }
}

/**
 * Same as Loading, under another name.
 */
@Composable
fun LoadingState() = Loading()

/** Серые строки-заглушки, пока список грузится. */
@Composable
fun ShimmerRows(count: Int = 3) {
    // A count of zero or below draws nothing. Each placeholder is 56dp tall and uses the card
    // inset and corner.
    repeat(count) { PoolSkeletonRow() }
}

@Composable
fun PoolSkeletonRow() {
    Box(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 5.dp).height(56.dp).clip(RoundedCornerShape(poolCorner)).background(neutral200))
}

/** Пустое состояние списка. */
@Composable
fun EmptyState(
    title: String,
    text: String? = null,
    icon: DrawableResource = Res.drawable.ic_check_circle,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(44.dp), tint = cyan700)
        Spacer(Modifier.height(12.dp))
        Text(title, color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 24.sp)
        if (text != null) {
            Spacer(Modifier.height(6.dp))
            Text(text, color = neutral700, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
        }
    }
}

/** EmptyState under the name some screens use; a given vector icon takes the place of the check. */
@Composable
fun PoolEmpty(title: String, message: String? = null, icon: ImageVector? = null) {
    // With no vector icon this delegates to EmptyState, which shows its default check drawable.
    // Otherwise the layout below repeats EmptyState's with the vector in its place.
    if (icon == null) return EmptyState(title, message)
    Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(44.dp), tint = cyan700)
        Spacer(Modifier.height(12.dp))
        Text(title, color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 24.sp)
        // The message gap is a top padding here rather than a Spacer, giving the same 6dp.
        if (message != null) Text(message, color = neutral700, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * Same as EmptyState with the default icon, with hint passed as the text.
 */
@Composable
fun PoolEmptyState(title: String, hint: String? = null) = EmptyState(title, hint)

/** Состояние ошибки с необязательной кнопкой повтора. */
@Composable
fun ErrorState(
    title: String,
    text: String? = null,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(painterResource(Res.drawable.ic_megaphone), contentDescription = null, modifier = Modifier.size(44.dp), tint = magenta700)
        Spacer(Modifier.height(12.dp))
        Text(title, color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 24.sp)
        if (text != null) {
            Spacer(Modifier.height(6.dp))
            Text(text, color = neutral700, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
        }
        // The retry button is shown only when a callback is given, so callers pass null for errors
        // that cannot be retried.
        if (onRetry != null) {
            Spacer(Modifier.height(14.dp))
            PoolButton("Повторить", onClick = onRetry, variant = PoolButtonVariant.Secondary)
        }
    }
}

/** Обёртка pull-to-refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PoolRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Тихое обновление при возврате на экран.
    RefreshOnReturn(onRefresh)
    // The same state object is passed to the box and to the indicator, so the indicator follows
    // the pull distance. The refreshing flag is owned by the caller and shows the spinner until
    // the caller clears it.
    val state = rememberPullToRefreshState()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
        state = state,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = paper,
                color = cyan,
            )
        },
        content = { content() },
    )
}

/** Вызывает onRefresh при каждом ON_RESUME, кроме первого. */
@Composable
fun RefreshOnReturn(onRefresh: () -> Unit) {
    // rememberSaveable keeps the flag across recreation. So after something like a rotation, the
    // next ON_RESUME already counts as a return and triggers onRefresh.
    val started = rememberSaveable { mutableStateOf(false) }
    LifecycleEventEffect(
        Lifecycle.Event.ON_RESUME,
    ) {
        // The first resume only marks the screen as started. This avoids a second load on top of
        // the screen's own first load.
        if (started.value) onRefresh() else started.value = true
    }
}

/** Текст проблемы со справкой о здоровье по её статусу. */
fun healthIssueText(healthStatus: String?): String = when (healthStatus) {
    "pending" -> "справка о здоровье на проверке"
    "rejected" -> "справка о здоровье отклонена"
    else -> "нет справки о здоровье"
}

/** Причина недопуска или null, если допуск есть. */
fun admissionIssue(
    certValidTo: String?,
    today: String,
    certRequired: Boolean?,
    cleared: Boolean?,
    healthStatus: String?,
): String? = when {
    // Priority order: an explicit cleared=true always admits. An explicit false gives the health
    // text when the enterobiasis certificate is not required, and the enterobiasis text otherwise.
    // Only when cleared is null does the expiry date decide, and a required flag of null counts as
    // required. Example: cleared=null, certRequired=null, certValidTo earlier than today gives the
    // enterobiasis issue.
    cleared == true -> null
    cleared == false && certRequired == false -> healthIssueText(healthStatus)
    cleared == false -> "нет справки на энтеробиоз"
    // The dates are compared as strings. This orders correctly only for zero-padded year-month-day
    // text, the same form addDays parses and builds.
    certRequired != false && (certValidTo == null || certValidTo < today) ->
        "нет справки на энтеробиоз"
    else -> null
}

/** Статус справок: допуск по здоровью, если справка на энтеробиоз не
 * требуется, иначе наличие и срок действия справки на энтеробиоз.
 */
@Composable
fun CertChip(
    validTo: String?,
    today: String,
    onAddCert: (() -> Unit)? = null,
    required: Boolean? = null,
    cleared: Boolean? = null,
    healthStatus: String? = null,
) {
    // When the certificate is not required, only the health clearance is shown. A null cleared
    // value shows no chip at all.
    if (required == false) {
        // Справка на энтеробиоз не требуется — показывается только допуск по здоровью
        when (cleared) {
            null -> return
            true -> Tag("справка о здоровье принята", RowStatus.Ok)
            false -> Tag(healthIssueText(healthStatus), RowStatus.Crit, if (onAddCert != null) Modifier.clickable(onClick = onAddCert) else Modifier)
        }
        return
    }
    // This is the same missing or expired rule as admissionIssue. An explicit cleared=true skips
    // the expiry check entirely.
    if (cleared == false || (cleared == null && (validTo == null || validTo < today))) {
        Tag("нет справки на энтеробиоз", RowStatus.Crit, if (onAddCert != null) Modifier.clickable(onClick = onAddCert) else Modifier)
    } else if (validTo == null) {
        // This branch is reached only with cleared=true and no date, so there is nothing to show
        // an expiry for.
        Tag("энтеробиоз в порядке", RowStatus.Ok)
    } else {
        // A certificate expiring within ten days of today, or earlier, is tinted Wait instead of
        // Ok. The check compares the strings against today plus ten days from addDays.
        val soon = validTo <= addDays(today, 10)
        Tag(
            "энтеробиоз до ${formatDate(validTo)}",
            if (soon) RowStatus.Wait else RowStatus.Ok,
        )
    }
}

/**
 * Adds days one at a time, rolling the day into the next month and the month into the next year.
 * Example: day 30 of month 12 plus 3 goes to day 31, then to day 1 of month 1 of the next year,
 * then to day 2.
 */
private fun addDays(date: String, days: Int): String {
    val parts = date.split('-').mapNotNull { it.toIntOrNull() }
    // Input that does not split into three numeric parts is returned unchanged. mapNotNull drops
    // non-numbers, so a part like "xx" also leaves the date as it was. A zero or negative days
    // value also returns the same date, because repeat runs no times.
    if (parts.size != 3) return date
    var y = parts[0]; var m = parts[1]; var d = parts[2]
    repeat(days) {
        d += 1
        val dim = daysInMonth(y, m)
        if (d > dim) { d = 1; m += 1 }
        if (m > 12) { m = 1; y += 1 }
    }
    // Pads month and day to two digits so the result still compares correctly as a string. The
    // year is not padded.
    fun p(n: Int) = if (n < 10) "0$n" else n.toString()
    return "$y-${p(m)}-${p(d)}"
}

private fun daysInMonth(year: Int, month: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    else -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
}

/** Ссылки на согласие и политику обработки персональных данных.
 * `start` — отступ слева; под чекбоксом он равен `poolScreenPadding + 30.dp`.
 */
@Composable
fun PoolLegalLinks(modifier: Modifier = Modifier, start: Dp = 30.dp) {
    Column(
        modifier = modifier.fillMaxWidth().padding(start = start),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each link row is at least 40dp tall to give a usable touch target. Tapping a row passes
        // its address to openUrl.
        for ((text, url) in listOf(
            "Согласие на обработку персональных данных" to POOL_CONSENT_URL,
            "Политика обработки персональных данных" to POOL_POLICY_URL,
        )) {
            // минимальная высота строки 40.dp под касание
            Text(
                text,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .clickable { openUrl(url) }
                    .padding(vertical = 11.dp),
                color = cyan700,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
                lineHeight = 18.sp,
            )
        }
    }
}

/** Чекбокс согласия; при legalLinks под ним выводятся ссылки на документы. */
@Composable
fun PoolConsentCheck(
    checked: Boolean,
    title: String,
    subtitle: String,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    legalLinks: Boolean = true,
) {
    val sq = RoundedCornerShape(poolCornerSmall)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The whole row, text included, toggles the box. It reports the negated value and keeps no
        // state of its own, so checked must be updated by the caller or the box will not change.
        Row(
            Modifier.fillMaxWidth()
                .clickable { onToggle(!checked) }
                .padding(horizontal = poolScreenPadding, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // When checked the box is filled with cyan. When unchecked it shows only a 1.5dp
            // outline in the divider colour.
            Box(
                Modifier.padding(top = 2.dp).size(18.dp).clip(sq).then(
                    if (checked) Modifier.background(cyan) else Modifier.border(1.5.dp, divider, sq),
                ),
                contentAlignment = Alignment.TopStart,
            ) {
                // галка рисуется на Canvas цветом paper
                if (checked) {
                    // The tick is two round-capped strokes, drawn in fractions of the box size so
                    // it scales with it. They meet at 44% across and 72% down the box.
                    Canvas(Modifier.fillMaxSize()) {
                        val w = 2.dp.toPx()
                        drawLine(
                            paper,
                            Offset(size.width * 0.24f, size.height * 0.52f),
                            Offset(size.width * 0.44f, size.height * 0.72f),
                            w, StrokeCap.Round,
                        )
                        drawLine(
                            paper,
                            Offset(size.width * 0.44f, size.height * 0.72f),
                            Offset(size.width * 0.76f, size.height * 0.3f),
                            w, StrokeCap.Round,
                        )
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = ink, fontSize = 14.5.sp, lineHeight = 20.sp)
                Text(subtitle, color = neutral700, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
            }
        }
        // The start inset is poolScreenPadding plus 30dp: the 18dp box plus the 12dp spacer. This
        // lines the links up with the title text.
        if (legalLinks) PoolLegalLinks(
            Modifier.padding(end = poolScreenPadding, bottom = 4.dp),
            start = poolScreenPadding + 30.dp,
        )
    }
}

/**
 * One card of an inbox: a dot in the status tone, the title, a grey meta line, an optional quoted
 * note and a row of buttons. subject and comment are other names of title and note.
 */
@Composable
fun InboxRow(
    status: RowStatus,
    title: String = "",
    meta: String? = null,
    note: String? = null,
    actions: (@Composable () -> Unit)? = null,
    subject: String? = null,
    comment: String? = null,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot takes its colour from the status's ink value.
            Box(Modifier.size(8.dp).clip(CircleShape).background(status.ink))
            Spacer(Modifier.width(8.dp))
            // subject, when given, replaces title.
            Text(subject ?: title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        }
        // A blank meta line is hidden entirely. The note below is hidden only when both note and
        // comment are null, so an empty string still adds its top padding.
        if (!meta.isNullOrBlank()) Text(meta, color = neutral700, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
        (note ?: comment)?.let { Text(it, color = ink, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 6.dp)) }
        if (actions != null) {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { actions() }
        }
    }
}
