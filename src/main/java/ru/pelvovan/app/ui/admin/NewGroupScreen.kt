/*
 * Shows the form for creating a group and, at the end, a dialog for editing an existing group.
 * Both build on NewGroupForm. The screen reads `state.newGroup` from AdminViewModel and draws
 * nothing when it is null. Every change goes back through `editNewGroup` as a copied form, and
 * most of these copies are also passed through `renamed()`. Which dialog is open (new coach, add
 * day, remove day) is kept only in local composition state. `Toggles` draws the button grids for
 * both the screen and `EditGroupDialog`. `EditGroupDialog` works differently: it edits a private
 * form copy and hands it to `onSave` only when confirmed.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.poolYear
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.StaffMember

/**
 * The first value is the key stored in `form.discipline` and the second is the button label. List
 * order is the order the buttons appear.
 */
private val DISCIPLINES: List<Pair<String, String>> =
    listOf("classic" to "плавание", "fins" to "в ластах", "sync" to "синхронное")

/**
 * Weekday numbers run 1 to 7, Monday first. Every `first { }` lookup against this list requires
 * each slot's weekday to fall in that range, or it throws.
 */
private val WEEKDAYS: List<Pair<Int, String>> = listOf(
    1 to "пн", 2 to "вт", 3 to "ср", 4 to "чт", 5 to "пт", 6 to "сб", 7 to "вс",
)

/** Лист новой группы: программа, годы рождения, название, тренер,
 *  расписание, вместимость. */
@Composable
fun NewGroupScreen(viewModel: AdminViewModel) {
    // Collecting with the lifecycle recomposes the screen on each state change while it is at
    // least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // With no open form the composable returns before drawing anything, including the back
    // handler.
    val form = state.newGroup ?: return
    // These three flags live in `remember`, not in the view model, so they reset whenever the
    // screen leaves composition.
    var addingCoach by remember { mutableStateOf(false) }
    var removingSlot by remember { mutableStateOf<NewSlot?>(null) }
    var pickingDay by remember { mutableStateOf(false) }

    // The system back gesture calls the same `closeNewGroup` as the header's back arrow.
    PoolBackHandler(onBack = viewModel::closeNewGroup)

    // The flag is cleared right after `addCoachFromGroup` is called, without waiting for its
    // outcome. `busy` only blocks a second tap while `form.saving` is set.
    if (addingCoach) {
        NewCoachDialog(
            busy = form.saving,
            onSave = { last, first, phone ->
                viewModel.addCoachFromGroup(last, first, phone)
                addingCoach = false
            },
            onClose = { addingCoach = false },
        )
    }

    if (pickingDay) {
        // Slots are kept sorted by weekday, so `initial` is the time of the latest weekday in the
        // list, not of the most recently added slot.
        DayTimeDialog(
            taken = form.slots.map { it.weekday }.toSet(),
            initial = form.slots.lastOrNull()?.time,
            onAdd = { weekday, time ->
                viewModel.editNewGroup { f ->
                    f.copy(
                        slots = (f.slots + NewSlot(weekday, time)).sortedBy { it.weekday },
                    ).renamed()
                }
                pickingDay = false
            },
            onClose = { pickingDay = false },
        )
    }

    // The confirmation dialog stays open as long as `removingSlot` holds the slot captured when
    // "Убрать" was tapped.
    removingSlot?.let { slot ->
        PoolDialog(
            "Убрать день?",
            onDismiss = { removingSlot = null },
            actions = {
                PoolButton("Отмена", { removingSlot = null }, PoolButtonVariant.Secondary)
                PoolButton("Убрать", {
                    // List `minus` drops the first element equal to the captured slot. The form is
                    // then passed through `renamed()` as with other schedule edits.
                    viewModel.editNewGroup { f ->
                        f.copy(slots = f.slots - slot).renamed()
                    }
                    removingSlot = null
                }, destructive = true)
            },
        ) {
            val weekdayName = WEEKDAYS.first { it.first == slot.weekday }.second
            Text(
                "$weekdayName, ${slot.time} уйдёт из расписания новой группы. " +
                    "Группа ещё не сохранена; вернуть день можно кнопкой " +
                    "«Добавить день».",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }

    // Форма и список дней прокручиваются одним списком.
    androidx.compose.foundation.lazy.LazyColumn(modifier = Modifier.fillMaxWidth()) {
        // The form header is a single lazy item and each slot row is its own item, so the whole
        // sheet scrolls as one list.
        item {
            Column(
                modifier = Modifier.padding(horizontal = poolScreenPadding),
            ) {
                ScreenHeader(
                    "Новая группа",
                    "программа, годы, дни",
                    onBack = { viewModel.closeNewGroup() },
                )

                SectionKicker("Программа")
                Toggles(
                    items = DISCIPLINES,
                    selected = { it.first == form.discipline },
                    onClick = { viewModel.editNewGroup { f -> f.copy(discipline = it.first).renamed() } },
                    label = { it.second },
                )

                SectionKicker("Годы рождения")
                Text(
                    "Набор считают годом рождения, а не возрастом: в сентябре " +
                        "«группа 2018» остаётся собой. Годов может быть несколько.",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                // If `poolYear()` returns Y, the buttons run from Y-3 down to Y-16. That gives 14
                // years, newest first.
                val years = (poolYear() - 16..poolYear() - 3).reversed()
                Toggles(
                    items = years.toList(),
                    selected = { it in form.years },
                    onClick = { year ->
                        viewModel.editNewGroup { f ->
                            f.copy(
                                years = if (year in f.years) f.years - year else f.years + year,
                            ).renamed()
                        }
                    },
                    label = { it.toString() },
                )

                Spacer(modifier = Modifier.height(16.dp))
                PoolField(
                    value = form.name,
                    onValueChange = { viewModel.editNewGroup { f -> f.copy(name = it, nameTouched = true) } },
                    label = "Название",
                    placeholder = "Плавание 2017-2019 (пн, ср 16:15)",
                    hint = "Складывается само. Впишите своё, если у набора есть утро и вечер.",
                )

                SectionKicker("Тренер")
                // The coach choice is not passed through `renamed()`, so picking a coach leaves
                // the name as it is.
                Toggles(
                    items = state.coaches,
                    selected = { it.id == form.coachId },
                    onClick = { coach ->
                        // Повторный тап снимает выбор тренера.
                        viewModel.editNewGroup { f ->
                            f.copy(coachId = if (f.coachId == coach.id) null else coach.id)
                        }
                    },
                    label = { it.name.ifBlank { it.phone.orEmpty() } },
                    extra = {
                        PoolButton("Новый тренер", { addingCoach = true }, PoolButtonVariant.Ghost, small = true)
                    },
                )

                SectionKicker("Дни и время")
                if (form.slots.isEmpty()) {
                    Text(
                        "Без дней группа не идёт: тренер её не увидит, " +
                            "записывать некого.",
                        color = Neutral700,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                }
            }
        }
        // Rows are addressed by index, and each one reads its slot from the current `form.slots`.
        items(form.slots.size) { index ->
            val slot = form.slots[index]
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = poolScreenPadding, vertical = 8.dp),
            ) {
                val weekdayName = WEEKDAYS.first { it.first == slot.weekday }.second
                Text(
                    "$weekdayName, ${slot.time}",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                PoolButton(
                    "Убрать",
                    { removingSlot = slot },
                    PoolButtonVariant.Ghost,
                    destructive = true,
                    small = true,
                )
            }
        }
        item {
            Column(
                modifier = Modifier.padding(horizontal = poolScreenPadding),
            ) {
                PoolButton(
                    text = "Добавить день",
                    onClick = { pickingDay = true },
                    variant = PoolButtonVariant.Secondary,
                    enabled = form.slots.size < 7,
                    small = true,
                )

                Spacer(modifier = Modifier.height(16.dp))
                PoolField(
                    value = form.capacity,
                    onValueChange = { viewModel.editNewGroup { f -> f.copy(capacity = it.filter(Char::isDigit)) } },
                    label = "Мест в группе",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.widthIn(max = 180.dp),
                )

                Spacer(modifier = Modifier.height(20.dp))
                // While `form.saving` is set the label switches to "Заводим…". Whether the tap
                // does anything depends on `form.canSave`.
                PoolButton(
                    text = if (form.saving) "Заводим…" else "Завести группу",
                    onClick = viewModel::saveNewGroup,
                    fullWidth = true,
                    enabled = form.canSave,
                )
                Spacer(modifier = Modifier.height(28.dp))
            }
        }
    }
}

/** Сетка тумблеров для программы, годов рождения и тренеров. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Toggles(
    items: List<T>,
    selected: (T) -> Boolean,
    label: (T) -> String,
    onClick: (T) -> Unit,
    extra: (@Composable () -> Unit)? = null,
) {
    // The buttons wrap across lines with 6 dp gaps. `extra`, when given, is placed after all items
    // in the same flow.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        items.forEach { item ->
            val on = selected(item)
            PoolButton(
                label(item),
                { onClick(item) },
                if (on) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                small = true,
            )
        }
        extra?.invoke()
    }
}

@Composable
private fun NewCoachDialog(
    busy: Boolean,
    onSave: (last: String, first: String, phone: String) -> Unit,
    onClose: () -> Unit,
) {
    // The fields are local to the dialog, so they start empty each time it is reopened.
    var last by remember { mutableStateOf("") }
    var first by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    PoolDialog(
        title = "Новый тренер",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton(
                "Завести",
                { onSave(last.trim(), first.trim(), phone) },
                enabled = !busy && last.isNotBlank() && first.isNotBlank() &&
                    phoneComplete(phone),
            )
        },
    ) {
        PoolField(last, { last = it }, label = "Фамилия")
        Spacer(modifier = Modifier.height(10.dp))
        PoolField(first, { first = it }, label = "Имя")
        Spacer(modifier = Modifier.height(10.dp))
        PhoneField(phone, { phone = it }, label = "Телефон")
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "Пароль тренеру ставится по умолчанию — его меняют при первом входе.",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DayTimeDialog(
    taken: Set<Int>,
    initial: String?,
    onAdd: (weekday: Int, time: String) -> Unit,
    onClose: () -> Unit,
) {
    // По умолчанию выбран первый ещё не занятый день.
    var weekday by remember {
        // With пн and вт taken, вт being Tuesday, the default is ср. If every day were taken it
        // would fall back to 1, but the "Добавить день" limit prevents that case.
        mutableStateOf(WEEKDAYS.firstOrNull { it.first !in taken }?.first ?: 1)
    }
    // Время по умолчанию берётся у последнего добавленного дня.
    val time = rememberTimeChoice(initial, "15:30")
    // "Добавить" is always enabled. The chosen weekday is a free day from the start, and taken
    // days cannot be tapped.
    PoolDialog(
        title = "День тренировок",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Добавить", { onAdd(weekday, time.asText()) })
        },
    ) {
        // Содержимое прокручивается, если не влезает по высоте.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // All seven days are drawn, and the current choice is shown as Primary.
            WEEKDAYS.forEach { (day, title) ->
                // Занятые дни видны, но недоступны.
                PoolButton(
                    title,
                    { weekday = day },
                    if (weekday == day) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                    enabled = day !in taken,
                    small = true,
                )
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The picker is bound to the remembered time state that the "Добавить" action reads.
        TimePicker(state = time, colors = poolTimePickerColors())
        }
    }
}

/** Правка открытой группы в форме новой группы: название, тренер, годы рождения. */
@Composable
fun EditGroupDialog(group: Group, coaches: List<StaffMember>, onSave: (NewGroupForm) -> Unit, onClose: () -> Unit) {
    // The form is rebuilt only when `group.id` changes. It copies the name, the birth years (null
    // becomes an empty set) and the coach. Every other field keeps the NewGroupForm defaults.
    var form by remember(group.id) { mutableStateOf(NewGroupForm(name = group.name, years = group.birthYears.orEmpty().toSet(), coachId = group.coachId)) }
    PoolDialog("Изменить группу", onClose, actions = {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
        PoolButton("Сохранить", { onSave(form) }, enabled = form.name.isNotBlank())
    }) {
        // The content is capped at 480 dp high and scrolls beyond that, so the dialog fits on
        // short screens.
        Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
            PoolField(form.name, { form = form.copy(name = it) }, label = "Название")
            SectionKicker("Тренер")
            // Unlike the new-group screen, tapping the selected coach keeps it selected. The coach
            // can be changed but not cleared here.
            Toggles(coaches, { it.id == form.coachId }, { it.name.ifBlank { it.phone.orEmpty() } }, { c -> form = form.copy(coachId = c.id) })
            SectionKicker("Годы рождения")
            // This is the same 14-year range as the new-group screen, newest first, and it toggles
            // years the same way.
            Toggles(
                (poolYear() - 16..poolYear() - 3).reversed().toList(), { it in form.years }, { it.toString() },
                { y -> form = form.copy(years = if (y in form.years) form.years - y else form.years + y) },
            )
        }
    }
}
