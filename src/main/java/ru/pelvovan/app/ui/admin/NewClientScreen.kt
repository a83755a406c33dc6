/*
 * Renders the admin form for creating a client and keeps no state of its own. It redraws from the
 * NewClientForm it receives, and each edit goes back through viewModel.editForm as a copy with one
 * field changed. Text fields are disabled while form.saving is set, and form.canSave enables the
 * create button. The group section shows a loading row, an empty-state note or one radio per
 * group. A non-null form.twins puts a dialog over the list, and the dialog can resubmit through
 * saveClient("different") instead of the plain saveClient() used by the main button.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.Group

@Composable
fun NewClientScreen(viewModel: AdminViewModel, form: NewClientForm) {
    PoolBackHandler { viewModel.closeNewClient() }
    // The dialog gets three callbacks: save again with "different", open an existing card through
    // openCard, or dismiss through closeClientTwins.
    form.twins?.let {
        NewClientTwinDialog(it, { viewModel.saveClient("different") }, viewModel::openCard, viewModel::closeClientTwins)
    }
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader(
                    "Новый клиент",
                    "телефон, ребёнок, группа",
                    onBack = viewModel::closeNewClient,
                )
                Text(
                    "Родитель войдёт по этому номеру. Договор и анкету он заполнит сам в приложении.",
                    modifier = Modifier.padding(bottom = 14.dp),
                    color = neutral700,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                )

                PhoneField(
                    value = form.phone,
                    onValueChange = { v -> viewModel.editForm { it.copy(phone = v) } },
                    label = "Телефон родителя",
                    enabled = !form.saving,
                )
                Spacer(Modifier.height(14.dp))
                PoolField(
                    value = form.parentName,
                    onChange = { v -> viewModel.editForm { it.copy(parentName = v) } },
                    label = "ФИО родителя",
                    placeholder = "Фамилия Имя",
                    enabled = !form.saving,
                )
                Spacer(Modifier.height(14.dp))
                PoolField(
                    value = form.child,
                    onChange = { v -> viewModel.editForm { it.copy(child = v) } },
                    label = "Фамилия и имя ребёнка",
                    placeholder = "Петров Артём",
                    enabled = !form.saving,
                )
                Spacer(Modifier.height(14.dp))
                PoolField(
                    value = form.year,
                    onChange = { v -> viewModel.editForm { it.copy(year = v.filter(Char::isDigit).take(4)) } },
                    label = "Год рождения",
                    placeholder = "2018",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.widthIn(max = 140.dp),
                    enabled = !form.saving,
                )
                SectionKicker("Группа")
                // The wording depends on form.yearValid, which is computed outside this screen, so
                // a partial year such as "20" still gets the unfiltered hint.
                Text(
                    text = if (form.yearValid) "Группы для ${form.year} года рождения со свободными местами"
                    else "Все группы со свободными местами — укажите год рождения, и список сузится",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
        }

        when {
            // Loading is checked before emptiness, so an empty list during a fetch shows the
            // spinner instead of the "no groups" note.
            form.loadingGroups -> item { NewClientGroupsLoading() }
            form.groups.isEmpty() -> item { NewClientNoGroups() }
            else -> items(form.groups, key = { it.id }) { group -> NewClientGroupItem(group, form, viewModel) }
        }

        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                Spacer(Modifier.height(14.dp))
                PoolField(
                    value = form.comment,
                    onChange = { v -> viewModel.editForm { it.copy(comment = v) } },
                    label = "Комментарий",
                    placeholder = "откуда пришли, что умеет…",
                    enabled = !form.saving,
                )
            }
        }
        item {
            PoolConsentCheck(
                checked = form.consent,
                title = "Родитель согласился на обработку персональных данных",
                subtitle = "Фамилия ребёнка, год рождения, справки и посещаемость — для договора, допуска к воде и квитанций.",
                onToggle = { v -> viewModel.editForm { it.copy(consent = v) } },
            )
        }
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                PoolButton(
                    text = if (form.saving) "Заводим…" else "Создать клиента",
                    onClick = { viewModel.saveClient() },
                    enabled = form.canSave,
                    fullWidth = true,
                )
                // The hint switches on consent alone, so it explains why the button is disabled
                // only when consent is the missing piece.
                Text(
                    if (!form.consent) "Без согласия родителя клиента не завести: спросите и отметьте галку выше."
                    else "Новой семье пароль для входа покажем сразу после создания. Абонемент продадите из карточки.",
                    modifier = Modifier.padding(top = 8.dp, bottom = 28.dp),
                    color = neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

/**
 * Null or blank coach names are dropped, and the schedule part is never null, so there are two or
 * three parts. A group with coach "Ivanova" and free = 3 yields "Ivanova · <schedule> · свободно
 * 3", and free = 0 or below gives "мест нет".
 */
private fun groupMeta(group: Group): String =
    listOfNotNull(group.coachName?.takeIf(String::isNotBlank), scheduleLine(group), if (group.free > 0) "свободно ${group.free}" else "мест нет").joinToString(" · ")

/**
 * Any unlisted code, including null, falls back to the generic "плавание".
 */
fun disciplineTitle(code: String?) = when (code) {
    "preschool" -> "дошкольники"
    "fins" -> "в ластах"
    "aqua" -> "аквааэробика"
    "sync" -> "синхронное"
    "classic" -> "классика"
    else -> "плавание"
}

// Slots with the same time are merged into one "weekdays time" entry, ordered by earliest weekday.
fun scheduleLine(group: Group): String {
    // Null slots are treated as empty, which joins to "", and ifBlank below turns that into
    // "расписание не задано".
    val slots = group.slots ?: emptyList()
    // Example: slots (1, "18:00"), (3, "18:00"), (2, "10:00") group into 18:00 with weekdays [1,
    // 3] and 10:00 with weekdays [2]. Their minimum weekdays are 1 and 2, so 18:00 comes first,
    // giving weekdayShort(1) and weekdayShort(3), then 18:00, then weekdayShort(2) with 10:00,
    // joined by " · ".
    return slots.groupBy { it.shownTime }
        .entries
        .sortedBy { (_, list) -> list.minOf { it.weekday } }
        .joinToString(" · ") { (time, list) ->
            "${list.map { it.weekday }.sorted().joinToString(", ", transform = ::weekdayShort)} $time"
        }
        .ifBlank { "расписание не задано" }
}

/** Строка-заглушка, пока грузятся группы под год рождения. */
@Composable
private fun NewClientGroupsLoading() = Loading()

/** Групп под этот год нет — ребёнка заведут без группы. */
@Composable
private fun NewClientNoGroups() = Text(
    "Подходящих групп нет — клиент будет заведён без группы",
    Modifier.padding(horizontal = poolScreenPadding), color = neutral700, fontSize = 14.sp,
)

/** Группа на выбор; повторное нажатие снимает выбор. */
@Composable
private fun NewClientGroupItem(group: Group, form: NewClientForm, viewModel: AdminViewModel) = PoolRadio(
    selected = form.groupId == group.id,
    onClick = { viewModel.editForm { it.copy(groupId = if (it.groupId == group.id) null else group.id) } },
    title = group.name,
    note = groupMeta(group),
)

