/*
 * Turns a parent's app-presence record into a short caption with a tone, shows it as colored text,
 * and loads presence for a whole screen. appPresenceLabel chooses the caption from via, outdated
 * and lastSeenAt, and seenDay names the visit day relative to a given day. rememberAppPresence
 * keeps a map keyed by userId and queries again whenever the refreshing key changes to false.
 * AppPresenceLine maps each of the three tones to a color.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp

import java.util.concurrent.CancellationException

import ru.pelvovan.app.localPool
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.appPresence
import ru.pelvovan.app.data.remote.AppPresence

/** Простыми словами — был ли родитель в приложении и когда. */
fun appPresenceLabel(p: AppPresence, day: String = today()): PresenceLabel {
    // A blank version becomes null, so listOfNotNull drops it: " 2.1 " gives "приложение 2.1",
    // while "" gives just "приложение".
    val version = p.appVersion?.trim()?.takeIf { it.isNotEmpty() }
    return when {
        // This branch is checked before the plain app branch, so an outdated app never shows a
        // last-seen day.
        p.via == "app" && p.outdated ->
            PresenceLabel(listOfNotNull("старое приложение", version).joinToString(" "), PresenceTone.Outdated)
        p.via == "app" -> {
            // When lastSeenAt falls on day, the result is "приложение 2.1 · сегодня". If the time
            // cannot be parsed, the day part is dropped.
            val seen = p.lastSeenAt?.let { seenDay(it, day) }
            PresenceLabel(
                listOfNotNull(listOfNotNull("приложение", version).joinToString(" "), seen).joinToString(" · "),
                PresenceTone.App,
            )
        }
        p.via == "site" -> PresenceLabel("только сайт", PresenceTone.Quiet)
        // Reached only when via is neither "app" nor "site".
        p.lastSeenAt != null -> PresenceLabel("давно не видели", PresenceTone.Quiet)
        else -> PresenceLabel("пока не заходили", PresenceTone.Quiet)
    }
}

/** «сегодня» / «вчера» / дата. */
private fun seenDay(at: String, day: String): String? {
    val d = poolDate(at) ?: return null
    // The parsed day is compared by equality with day and with the day before it, so all three
    // must use the same date format.
    return when (d) {
        day -> "сегодня"
        shiftDays(day, -1) -> "вчера"
        else -> formatDate(d)
    }
}

/** Строка присутствия родителя в приложении; цвет — по тону подписи. */
@Composable
fun AppPresenceLine(p: AppPresence) {
    val label = appPresenceLabel(p)
    val color = when (label.tone) {
        PresenceTone.App -> cyan700
        PresenceTone.Outdated -> magenta700
        PresenceTone.Quiet -> neutral700
    }
    Text(text = label.text, color = color, fontSize = 13.sp, lineHeight = 17.sp)
}

/** Присутствие родителей в приложении по userId; запрашивается заново, когда обновление экрана закончилось. */
@Composable
fun rememberAppPresence(refreshing: Boolean): Map<String, AppPresence> {
    val pool = localPool.current
    var byParent by remember { mutableStateOf<Map<String, AppPresence>>(emptyMap()) }
    // Пока экран обновляется — не запрашиваем.
    LaunchedEffect(refreshing) {
        // The effect restarts each time refreshing changes. While it is true, the previous map
        // stays in place.
        if (refreshing) return@LaunchedEffect
        // Сбой запроса не мешает экрану — подсветки просто не будет. Отмену пропускаем дальше.
        val answer = try {
            appPresence(pool.api)
        } catch (e: CancellationException) {
            // Rethrown so the Throwable catch below does not swallow cancellation of the effect.
            throw e
        } catch (_: Throwable) {
            return@LaunchedEffect
        }
        try {
            // Пока сводка не готова — пустая карта.
            byParent = if (answer.ready) answer.items.associateBy { it.userId } else emptyMap()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Сбой при разборе ответа — оставляем прежнее значение.
        }
    }
    return byParent
}
