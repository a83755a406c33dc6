/*
 * Shows the coach's calendar-linking screen in three numbered sections: external calendars pulled
 * in, the pool's own link pushed out, and a toggle for booking over busy time. It collects state
 * from CoachCalendarViewModel and shows only a header with a spinner or error until `data`
 * arrives. Removing a calendar and reissuing the link both open a confirmation dialog first, held
 * in local remembered state. While `state.busy` is set, the action buttons that start requests are
 * disabled. Pull-to-refresh reloads this view model and, when one is passed, the personal view
 * model.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.CoachBusyCalendar

/** Связь календаря тренера с другими календарями: подписка на внешние
 *  календари, своя ссылка на тренировки бассейна и галочка
 *  «ставить тренировки поверх занятости». */
@Composable
fun CoachCalendarScreen(
    viewModel: CoachCalendarViewModel,
    onBack: () -> Unit,
    personal: CoachPersonalViewModel? = null,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // Placed before the null-data branch so toasts also appear while loading or after a failed
    // load.
    PoolToastHost(state.message, viewModel::clearMessage)

    val data = state.data
    // While there is no data, `loadFailed` decides between an error with a retry that calls load
    // again and a spinner. The function then returns early, so nothing below runs without data.
    if (data == null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = COACH_CALENDAR_TITLE, onBack = onBack)
            if (state.loadFailed) {
                ErrorState("Не загрузилось", "Проверьте интернет и попробуйте ещё раз.", viewModel::load)
            } else Loading()
        }
        return
    }

    // Used only by the copy button in section 2.
    val clipboard = LocalClipboardManager.current

    // Подтверждение отключения календаря и перевыпуска ссылки.
    var removing by remember { mutableStateOf<CoachBusyCalendar?>(null) }
    var reissuing by remember { mutableStateOf(false) }

    removing?.let { cal ->
        PoolDialog(
            title = "Убрать календарь «${cal.title}»?",
            onDismiss = { removing = null },
            buttons = {
                PoolButton("Отмена", { removing = null }, variant = PoolButtonVariant.Secondary)
                PoolButton("Убрать", { viewModel.remove(cal.id); removing = null }, danger = true)
            },
            body = {},
        )
    }
    if (reissuing) {
        PoolDialog(
            title = "Выпустить новую ссылку?",
            onDismiss = { reissuing = false },
            buttons = {
                PoolButton("Отмена", { reissuing = false }, variant = PoolButtonVariant.Secondary)
                PoolButton("Выпустить", { viewModel.reissue(); reissuing = false })
            },
            body = {},
        )
    }

    // pull-to-refresh перечитывает и календари, и шаг с ключом партнёра.
    PoolRefreshBox(state.loading, onRefresh = { viewModel.load(); personal?.load() }) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = poolScreenPadding),
    ) {
        ScreenHeader(title = COACH_CALENDAR_TITLE, subtitle = "туда и обратно", onBack = onBack)

        Note("Работаете ещё где-то? Свяжите календари: записи оттуда встанут в ваше расписание здесь, а тренировки бассейна — в тот календарь, и клиенты не запишутся на часы ваших групп.")

        // Подключённые внешние календари и форма добавления.
        SectionKicker("1. Из другого календаря — сюда")
        Note("Скопируйте в том календаре ссылку-подписку на свои записи, вставьте её сюда и нажмите «Подключить».")
        data.busy.forEach { cal ->
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text(cal.title, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                // Any status other than "error" or "ok" reads as "not read yet". For example, "ok"
                // with eventsCount 12 and no lastSyncAt gives "подключён · событий 12". "error"
                // with a null lastError leaves the text after the colon empty.
                val status = when (cal.status) {
                    "error" -> "не читается: ${cal.lastError ?: ""}"
                    "ok" -> "подключён · событий ${cal.eventsCount}" +
                        (cal.lastSyncAt?.let { ", прочитан ${formatDayTime(it)}" } ?: "")
                    else -> "ещё не читали"
                }
                // Only the error status is drawn in magenta, so failed feeds stand out from the
                // rest.
                Text(status, color = if (cal.status == "error") Magenta700 else Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both per-calendar buttons share the single `busy` flag, so no new request
                    // can start from this screen while one is running.
                    PoolButton("Обновить", { viewModel.sync(cal.id) },
                        variant = PoolButtonVariant.Secondary, enabled = !state.busy, compact = true)
                    PoolButton("Убрать", { removing = cal }, variant = PoolButtonVariant.Ghost, danger = true,
                        enabled = !state.busy, compact = true)
                }
            }
        }
        // The field's text lives in view-model state, and each keystroke goes through `editUrl`.
        val url = state.url
        PoolField(
            value = url,
            onValueChange = viewModel::editUrl,
            label = "Ссылка из другого календаря",
            placeholder = "https://…",
            keyboardType = KeyboardType.Uri,
            enabled = !state.busy,
        )
        // Because `busy` is shared, the label reads "Подключаем…" during any running request, not
        // only while adding. The `isNotBlank` check keeps the button off for an empty or
        // whitespace-only URL.
        PoolButton(
            when {
                state.busy -> "Подключаем…"
                else -> "Подключить"
            },
            viewModel::add,
            enabled = !state.busy && url.isNotBlank(),
            compact = true,
            modifier = Modifier.padding(top = 8.dp),
        )

        // Своя ссылка на тренировки бассейна для подписки в другом календаре.
        SectionKicker("2. Отсюда — в другой календарь")
        Note("Тренировки бассейна станут занятым временем в другом календаре. Скопируйте ссылку и подключите её там как подписку.")
        val link = data.link
        // A null link means it could not be prepared. The user is then pointed to pull-to-refresh,
        // which calls load again.
        if (link != null) {
            // Read-only with a no-op change handler, so the user can select the text but not edit
            // it.
            PoolField(
                value = link.url,
                onValueChange = {},
                label = "Ссылка на тренировки бассейна",
                readOnly = true,
            )
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Copying does not depend on `busy`, unlike reissuing. `copied` is called only
                // after the URL is on the clipboard.
                PoolButton("Скопировать", {
                    clipboard.setText(AnnotatedString(link.url))
                    viewModel.copied()
                }, compact = true)
                PoolButton("Выпустить новую", { reissuing = true }, variant = PoolButtonVariant.Ghost,
                    enabled = !state.busy, compact = true)
            }
            // The first part depends on whether the external calendar has ever read the link. The
            // warning about sharing it is always appended.
            Note(
                (link.lastReadAt?.let { "Календарь читал её ${formatDayTime(it)}. " } ?: "Её ещё не читали. ") +
                    "Кто знает ссылку, видит расписание тренировок — не пересылайте её."
            )
        } else {
            Note("Ссылку не удалось подготовить — потяните экран вниз, чтобы попробовать ещё раз.")
        }

        SectionKicker("3. Тренировки поверх занятости")
        // The checkbox shows the server value from `data`. A tap only reports the new value to
        // `setOverBusy`, so the box changes once the data is updated.
        PoolConsentCheck(checked = data.allowOverBusy,
            title = "Разрешить бассейну ставить тренировки поверх другой занятости в моём календаре",
            subtitle = "Без галки на часы, занятые в другом календаре, тренировку не поставят и не перенесут. С галкой — могут, и сообщений о накладках не будет.",
            onToggle = { viewModel.setOverBusy(it) },
            legalLinks = false)
        // Шаг с ключом партнёра из личного кабинета тренера.
        personal?.let {
            // Rendered only when a personal view model was passed in.
            PartnerKeyStep(it)
        }

        Spacer(Modifier.height(28.dp))
    }
    }
}

/**
 * Shared style for every explanatory paragraph on the screen: small secondary-colored text with
 * space below it.
 */
@Composable
private fun Note(text: String) {
    Text(
        text,
        color = Neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/**
 * Public so the same title is used by the loading header here and can be reused elsewhere.
 */
const val COACH_CALENDAR_TITLE = "Интеграция с другим календарём"
