/*
 * Draws the schedule block of one group in the admin screen, with a dialog that creates a training
 * slot or moves an existing one. GroupSchedule gets a GroupSlotsViewModel built from pool.api and
 * reads its state for the lane count, error and message. It keeps three local flags that decide
 * which dialog is shown. Adding and moving go through that editor with the AdminViewModel passed
 * along, while removal calls the AdminViewModel directly. SlotDialog seeds its own form state from
 * the initial slot, requests lanes once when it appears, and on save turns the chosen kind into
 * the onSave arguments before closing. hallTime gives the hall start shown next to each water
 * time.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerColors
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.WEEKDAYS
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.core.design.surface
import ru.pelvovan.app.core.design.timeText
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupSlot
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.ui.admin.sections.timeRows

// Редактор расписания группы и диалог одной тренировки.
private val SLOT_KIND_WORDS = mapOf(
    "standard" to "Стандарт",
    "water" to "Только вода",
    "hall" to "Только зал",
)

/**
 * Durations offered only when the kind is "hall"; water has its own narrower set below.
 */
private val SLOT_DURATIONS = listOf(30, 45, 60, 90)

// Вода — один или два слота сетки.
private val WATER_DURATIONS = listOf(45, 90)

// Начала воды по сетке timeRows.
private val SLOT_TIMES = timeRows().map { it.from }

/** Блок расписания группы: список тренировок с переносом, удалением и добавлением. */
@Composable
fun GroupSchedule(viewModel: AdminViewModel, group: Group) {
    // The pool's api is what the slot editor is built from, so the editor talks to the same
    // backend as the rest of the screen.
    val pool = LocalPool.current
    // viewModel() returns the instance already held by the current owner and uses this factory
    // only when none exists yet, so later recompositions reuse the same editor and its state.
    val factory = viewModelFactory { initializer { GroupSlotsViewModel(pool.api) } }
    val editor: GroupSlotsViewModel = viewModel(factory = factory)
    // This state carries the lanes list size for the dialog, plus the error or message shown under
    // the list.
    val edit by editor.state.collectAsStateWithLifecycle()

    // Each of the three values opens its own dialog while it is non-null or true, and closing a
    // dialog resets it. They are remembered without keys, so they survive recomposition but not
    // leaving the screen.
    var editing by remember { mutableStateOf<GroupSlot?>(null) }
    var adding by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf<GroupSlot?>(null) }

    // Смена группы — старое сообщение не нужно.
    LaunchedEffect(group.id) { editor.clearMessage() }

    // У дошкольной группы новая тренировка по умолчанию — «вода»,
    // а в списке слово «только вода» не пишется.
    val preschool = group.discipline == "preschool"

    // initial = null puts SlotDialog into creation mode, and the editor's addSlot receives the
    // group id and the AdminViewModel along with the form values.
    if (adding) {
        SlotDialog(
            title = "Новая тренировка",
            initial = null,
            lanes = edit.lanes,
            preschool = preschool,
            onNeedLanes = editor::loadLanes,
            onSave = { weekday, start, lane, duration, kind ->
                editor.addSlot(group.id, weekday, start, lane, duration, kind, viewModel)
            },
            onClose = { adding = false },
        )
    }
    // Moving keeps the slot's id, so the editor changes that slot instead of creating a new one;
    // the hint warns that enrolled children are notified.
    editing?.let { slot ->
        SlotDialog(
            title = "Перенести тренировку",
            initial = slot,
            lanes = edit.lanes,
            preschool = preschool,
            hint = "Записанные получат уведомление о новом времени.",
            onNeedLanes = editor::loadLanes,
            onSave = { weekday, start, lane, duration, kind ->
                editor.moveSlot(group.id, slot.id, weekday, start, lane, duration, kind, viewModel)
            },
            onClose = { editing = null },
        )
    }
    // Unlike adding and moving, removal goes straight to AdminViewModel.removeSlot and is not
    // reflected in the editor's error or message.
    removing?.let { slot ->
        PoolDialog(
            title = "Убрать тренировку?",
            onClose = { removing = null },
            footer = {
                PoolButton("Отмена", { removing = null }, PoolButtonVariant.Secondary)
                PoolButton(
                    "Убрать",
                    {
                        // The request is sent first and the dialog is closed at once, without
                        // waiting for the result.
                        viewModel.removeSlot(group.id, slot.id)
                        removing = null
                    },
                    destructive = true,
                )
            },
        ) {
            // WEEKDAYS is indexed by the slot's weekday as stored, the same 1 to 7 numbering that
            // SlotDialog writes.
            Text(
                "${WEEKDAYS[slot.weekday]} ${slot.shownTime} перестанет проводиться. Записанные получат уведомление, будущие тренировки снимутся из календаря.",
                color = neutral700, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
    }

    // Horizontal padding matches the screen padding so the block lines up with the other admin
    // sections.
    Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
        SectionKicker("Расписание")
        // A missing slot list counts as empty. startTime is compared as a string, so the order is
        // chronological only while times share a zero-padded HH:mm form, e.g. "09:00" before
        // "16:15".
        val slots = (group.slots ?: emptyList()).sortedWith(
            compareBy({ it.weekday }, { it.startTime }),
        )
        // An empty list still shows the add button below; only the warning text is extra.
        if (slots.isEmpty()) {
            Text(
                "Тренировок пока нет — группа не появится ни у тренера, ни у детей.",
                color = neutral700, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
        for (slot in slots) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the text column take the leftover width, so the two buttons on
                // the right keep their size.
                Column(Modifier.weight(1f)) {
                    Text("${WEEKDAYS[slot.weekday].replaceFirstChar { it.uppercase() }}, ${slot.shownTime}",
                        style = MaterialTheme.typography.bodyLarge)
                    // Hall slots never show a lane even if one is stored; for other kinds the
                    // number is turned into words with the group's lane count.
                    val lane = slot.lane?.takeUnless { slot.kind == "hall" }?.let {
                        laneWord(it, group.lanes)
                    }
                    // 45 minutes is the default and is not printed; e.g. a 90-minute slot adds "90
                    // мин".
                    val duration = slot.durationMin
                        .takeIf { it != 45 }
                        ?.let { "$it мин" }
                    // Absent parts drop out, so a non-preschool water slot on a lane with 90
                    // minutes reads "только вода · <lane word> · 90 мин", and a plain 45-minute
                    // standard slot without a lane has no details.
                    val details = listOfNotNull(
                        when (slot.kind) {
                            // У дошкольной группы слово «вода» тут лишнее.
                            "water" -> if (preschool) null else "только вода"
                            "hall" -> "только зал"
                            else -> null
                        },
                        lane,
                        duration,
                    )
                    // Without details the second line is left out entirely rather than shown
                    // empty.
                    if (details.isNotEmpty()) {
                        Text(
                            details.joinToString(" · "),
                            color = neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                        )
                    }
                }
                // Setting editing to this slot opens the move dialog on the next recomposition.
                PoolButton(
                    "Перенести",
                    { editing = slot },
                    PoolButtonVariant.Ghost,
                    compact = true,
                )
                // Only marks the slot; nothing is removed until the confirmation dialog's button
                // is pressed.
                PoolButton(
                    "Убрать",
                    { removing = slot },
                    PoolButtonVariant.Ghost,
                    destructive = true,
                    compact = true,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        PoolButton("Добавить тренировку", { adding = true }, PoolButtonVariant.Secondary,
            compact = true)
        // An error takes precedence over a message, and the colour follows whichever one is shown:
        // magenta for an error, cyan for a message.
        val errorText = edit.error
        val note = errorText ?: edit.message
        if (note != null) {
            Text(note, Modifier.padding(top = 8.dp),
                color = if (errorText != null) magenta700 else cyan700,
                fontSize = 13.sp, lineHeight = 17.sp)
        }
        Spacer(Modifier.height(10.dp))
    }
}

/** Цвета часов TimePicker в палитре приложения. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun poolTimePickerColors(): TimePickerColors {
    return TimePickerDefaults.colors(
        clockDialColor = surface,
        clockDialSelectedContentColor = paper,
        clockDialUnselectedContentColor = ink,
        selectorColor = cyan,
        containerColor = paper,
        periodSelectorSelectedContainerColor = cyan,
        periodSelectorUnselectedContainerColor = surface,
        periodSelectorSelectedContentColor = paper,
        periodSelectorUnselectedContentColor = ink,
        timeSelectorSelectedContainerColor = cyan,
        timeSelectorUnselectedContainerColor = surface,
        timeSelectorSelectedContentColor = paper,
        timeSelectorUnselectedContentColor = ink,
    )
}

/**
 * Диалог новой тренировки и переноса существующей.
 * [initial] = null → создание.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SlotDialog(
    title: String,
    initial: GroupSlot?,
    lanes: Int,
    preschool: Boolean,
    hint: String? = null,
    onNeedLanes: () -> Unit,
    onSave: (weekday: Int, startTime: String, lane: Int?, durationMin: Int, kind: String?) -> Unit,
    onClose: () -> Unit,
) {
    // A new slot starts on weekday 1.
    var weekday by remember { mutableStateOf(initial?.weekday ?: 1) }
    // Новой тренировке дошкольной группы по умолчанию — «вода».
    val initialKind = initial?.kind ?: if (preschool) "water" else "standard"
    // The segment edits this value, while initialKind stays fixed to decide later whether the kind
    // changed.
    var kind by remember { mutableStateOf(initialKind) }
    // Начало воды на сетке; у зала своё поле, здесь — значение по умолчанию.
    var water by remember {
        // Only the first five characters (HH:mm) are kept, so a longer stored time still compares
        // against the grid. A hall slot falls back to 16:15 because its start lives in hallStart.
        mutableStateOf(
            initial?.startTime?.take(5)
                ?.takeUnless { initialKind == "hall" }
                ?: "16:15",
        )
    }
    // Начало зала выбирается часами; при переносе зала — с его прежнего времени.
    val hallStart = rememberTimeChoice(
        initial?.startTime?.takeIf { initialKind == "hall" },
        "16:00",
    )
    // Время воды должно лечь на сетку.
    val onGrid = SLOT_TIMES.contains(water)
    // laneFixed is taken from the initial slot, not from the current choice, so a slot that
    // already had a lane can be renumbered but never cleared.
    var lane by remember { mutableStateOf(initial?.lane) }
    val laneFixed = initial?.lane != null
    // У «Стандарта» своей длительности в форме нет — поле стартует с 45.
    var duration by remember {
        // A standard slot's stored duration is ignored here because the form has no duration field
        // for it; hall and water keep theirs.
        mutableStateOf(initial?.durationMin?.takeUnless { initialKind == "standard" } ?: 45)
    }
    // При переходе на «Только воду» длительность вне её набора сбрасывается на 45.
    LaunchedEffect(kind) {
        // Runs on first show and on every kind change. The kind != initialKind check keeps an
        // existing water slot's odd duration when the dialog opens. E.g. a hall slot of 60
        // switched to water becomes 45, while one of 90 stays 90.
        if (kind == "water" && kind != initialKind && duration !in WATER_DURATIONS) duration = 45
    }
    // Часы позволяют любую минуту — зал ждёт кратного пяти.
    val slotAway = hallStart.minute % 5 != 0
    // Hall slots need a five-minute multiple, and the other kinds need a water start on the grid;
    // weekday, lane and duration are always valid.
    val canSave = if (kind == "hall") !slotAway else onGrid
    // The Unit key makes the lanes request run once each time the dialog appears, not on every
    // recomposition.
    LaunchedEffect(Unit) { onNeedLanes() }

    // same holds only when moving without changing kind and, for water and hall, duration. Then
    // kind is sent as null, e.g. moving a 90-minute water slot to another day at 90. The dialog
    // closes right after onSave, without waiting for the result.
    val save = {
        // kind шлём, только если вид или длительность изменились.
        val same = initial != null && kind == initialKind &&
            (kind == "standard" || duration == initial.durationMin)
        when (kind) {
            "hall" -> onSave(weekday, hallStart.asText(), null, duration, "hall".takeUnless { same })
            "water" -> onSave(weekday, water, lane, duration, "water".takeUnless { same })
            // Стандарт без изменений сохраняет прежнюю длительность, иначе — 45 минут.
            else -> onSave(
                weekday,
                water,
                lane,
                if (same) initial!!.durationMin else 45,
                "standard".takeUnless { same },
            )
        }
        onClose()
    }

    PoolDialog(
        title = title,
        onClose = onClose,
        footer = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Сохранить", save, enabled = canSave)
        },
    ) {
        // Capped at 460 dp with scrolling, so the clock and lane rows fit on short screens.
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            hint?.let {
                Text(it, color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(10.dp))
            }
            FieldLabel("Тренировка")
            // The raw kind keys are the values; getValue in the label throws if a key is missing
            // from SLOT_KIND_WORDS.
            PoolSegment(
                listOf("standard", "water", "hall"),
                selected = kind,
                label = { SLOT_KIND_WORDS.getValue(it) },
                onSelect = { kind = it },
            )
            // Подсказка к выбранному виду.
            Text(when (kind) {
                "water" -> "Только вода: выберите начало и длительность — 45 минут или 90 (на дорожке это два слота сетки)."
                "hall" -> "Только зал: выберите начало и длительность. Дорожка не нужна."
                else -> "45 минут зал, потом 45 минут вода."
            }, Modifier.padding(top = 6.dp), color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)

            Spacer(Modifier.height(14.dp))
            FieldLabel("День недели")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Days are numbered 1 to 7, and the selected one is drawn as Primary.
                for (day in 1..7) {
                    val selected = weekday == day
                    PoolButton(
                        weekdayShort(day),
                        { weekday = day },
                        variant = if (selected) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            if (kind == "hall") {
                FieldLabel("Начало зала")
                // The picker writes into hallStart, which slotAway and save read on the next
                // recomposition.
                TimePicker(hallStart, colors = poolTimePickerColors())
                // Rounds down to the five-minute mark: 16:07 → 16:05.
                if (slotAway) Text(
                    "Время зала — кратно пяти минутам: например, ${timeText(hallStart.hour, hallStart.minute / 5 * 5)}.",
                    Modifier.padding(top = 6.dp), color = magenta700, fontSize = 13.sp, lineHeight = 17.sp)
            } else {
                FieldLabel(
                    if (kind == "water") "Начало воды"
                    else "Вода — в зал приходят на 45 минут раньше",
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // For a standard slot each button also shows the hall start, e.g. "15:30 →
                    // 16:15" for the 16:15 water start.
                    for (time in SLOT_TIMES) {
                        val selected = time == water
                        PoolButton(
                            if (kind == "water") time else "${hallTime(time)} → $time",
                            { water = time },
                            variant = if (selected) PoolButtonVariant.Primary
                                else PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                }
                // Shown only when the current start is off the grid; picking any button above
                // fixes it.
                if (!onGrid) {
                    Text(
                        "Сейчас $water — это время не ложится на сетку воды. Вода " +
                            "идёт слотами по 45 минут от 06:30 до 21:30: выберите " +
                            "одно из времён выше.",
                        Modifier.padding(top = 6.dp), color = magenta700,
                        fontSize = 13.sp, lineHeight = 17.sp,
                    )
                }

                Spacer(Modifier.height(14.dp))
                FieldLabel("Дорожка")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // У тренировки с дорожкой её не снять: кнопки «Любая» нет,
                    // а повторное нажатие номер не снимает.
                    if (!laneFixed) {
                        // "Любая" (null lane) is offered only while the slot had no lane to begin
                        // with.
                        PoolButton(
                            "Любая",
                            { lane = null },
                            variant = if (lane == null) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                    // The upper bound comes from edit.lanes; while it is 0 the range 1..0 is empty
                    // and only "Любая" appears.
                    for (number in 1..lanes) {
                        val selected = lane == number
                        PoolButton(
                            "$number",
                            { lane = if (selected && !laneFixed) null else number },
                            variant = if (selected) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                }
                // The text differs only in whether clearing is allowed; the note that the server
                // replaces a taken lane appears in both.
                Text(
                    if (laneFixed) "Дорожку с тренировки не снять — выберите номер. " +
                        "Занятую сервер заменит на ближайшую свободную в тот же час."
                    else "Занятую дорожку сервер заменит на ближайшую свободную в тот же час.",
                    Modifier.padding(top = 6.dp), color = neutral700,
                    fontSize = 13.sp, lineHeight = 17.sp,
                )
            }

            // Standard slots get no duration control; only the note in the else branch below can
            // appear for them.
            if (kind != "standard") {
                Spacer(Modifier.height(14.dp))
                FieldLabel(
                    if (kind == "hall") "Длительность зала"
                    else "Длительность воды",
                )
                // Hall offers 30, 45, 60 and 90; water offers only 45 and 90.
                val choices = if (kind == "hall") SLOT_DURATIONS else WATER_DURATIONS
                // A null selection leaves every button unlit when the stored duration is outside
                // the set.
                PoolSegment(
                    choices,
                    // Длительность вне набора не подсвечивается.
                    selected = duration.takeIf { it in choices },
                    label = { "$it мин" },
                    onSelect = { duration = it },
                )
                // Значение вне набора показываем словами.
                if (duration !in choices) Text(
                    "Сейчас $duration мин — выберите одну из кнопок, чтобы изменить.",
                    Modifier.padding(top = 6.dp), color = neutral700,
                    fontSize = 13.sp, lineHeight = 17.sp,
                )
            } else if (initial != null && initialKind == "standard" && initial.durationMin != 45) {
                // Стандарт с нестандартной водой сохраняет её длительность.
                Text(
                    "Сейчас вода ${initial.durationMin} мин — так и останется. Нужна другая — выберите «Только вода».",
                    Modifier.padding(top = 10.dp), color = neutral700,
                    fontSize = 13.sp, lineHeight = 17.sp,
                )
            }
        }
    }
}

/** Начало зала для времени воды: на 45 минут раньше, но не раньше 00:00. */
private fun hallTime(water: String): String {
    // A missing or non-numeric part counts as 0, so a malformed time does not throw.
    val parts = water.split(':')
    // E.g. "16:15" → 16·60 + 15 − 45 = 930 minutes, and "00:30" gives −15, which is clamped to 0.
    val minutes = ((parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60
        + (parts.getOrNull(1)?.toIntOrNull() ?: 0) - 45).coerceAtLeast(0)
    // 930 becomes "15:30" and 0 becomes "00:00", each part padded to two digits.
    return "${(minutes / 60).toString().padStart(2, '0')}:${(minutes % 60).toString().padStart(2, '0')}"
}
