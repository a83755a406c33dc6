/*
 * Builds the admin editor pages for the pool's info, training stages, guest checklist and rules.
 * Each page reads its saved content from the loaded settings response, turns it into an editable
 * draft through rememberDraft, and marks itself dirty whenever that draft differs from a form
 * freshly built from the saved content. The page body changes the draft only by assigning copies
 * to a shared MutableState, so every field, list control and add button edits the same draft.
 * Validation helpers for numbers, social links, schedule rows and clock times feed both the
 * per-field error texts and the flags that enable the save buttons. Saving goes through view model
 * calls that receive the draft and onClose, and every button is disabled while the state is saving
 * or uploading.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex
import kotlin.text.RegexOption
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.data.remote.PoolInfoContent
import ru.pelvovan.app.data.remote.PoolInfoForm
import ru.pelvovan.app.data.remote.PoolWater
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.data.remote.PoolSettingsResponse
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.MutableState
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.data.remote.PoolPhone
import ru.pelvovan.app.data.remote.PoolScheduleRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.data.remote.PoolStageForm
import ru.pelvovan.app.data.remote.PoolTimelineContent
import ru.pelvovan.app.data.remote.PoolTimelineForm
import ru.pelvovan.app.data.remote.PoolChecklistCategory
import ru.pelvovan.app.data.remote.PoolChecklistContent
import ru.pelvovan.app.data.remote.PoolChecklistForm
import kotlin.text.isBlank
import kotlin.text.take
import ru.pelvovan.app.data.remote.PoolRulesContent
import ru.pelvovan.app.data.remote.PoolRulesForm
import ru.pelvovan.app.data.remote.PoolRule

/**
 * Blank text counts as valid, so optional numbers may stay empty. Any other text gets the hint
 * unless numIn can read it. The same check drives the error under each number field and the
 * numbersOk flags of the info and timeline pages.
 */
private fun numError(s: String) =
    if (s.isBlank() || numIn(s) != null) null else "Числом: например, 25 или 1,2"

/** Потолки длины списков в редакторе. */
private const val MAX_CATEGORIES = 12
/**
 * MAX_ITEMS is applied only when the checklist body is built in toBody, not in the editor field.
 * The other caps hide the matching add button once a list reaches them.
 */
private const val MAX_ITEMS = 30
private const val MAX_PHONES = 10
private const val MAX_RULES = 30
private const val MAX_SCHEDULE = 10
private const val MAX_STAGES = 10

/**
 * Replaces the label of the bottom save button, and is passed as the wait text to the block
 * buttons, while a file upload is running.
 */
private const val WAIT_UPLOAD = "Ждём загрузку файла…"

/** Ссылка на страницу ВКонтакте: схема и www/m необязательны, после домена — непустой путь. */
private val VK_URL = Regex(
    "^(?:https?://)?(?:(?:www|m)\\.)?vk\\.(?:com|ru)/+[^/\\s?#]\\S*$",
    RegexOption.IGNORE_CASE,
)

/** Ссылка на страницу в Одноклассниках: схема и www/m необязательны, после домена — непустой путь. */
private val OK_URL = Regex(
    "^(?:https?://)?(?:(?:www|m)\\.)?ok\\.ru/+[^/\\s?#]\\S*$",
    RegexOption.IGNORE_CASE,
)

/**
 * Indexed by day number minus one. Schedule rows store days as 1..7, so day 1 gets the first label
 * and day 7 the last.
 */
private val DAY_LABELS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/** Кнопка «Сохранить» у блока редактора: отмечает [spot] нажатой и вызывает [onClick]. */
@Composable
private fun SaveButton(state: PoolSettingsState, spot: SaveSpot, enabled: Boolean, onClick: () -> Unit) {
    // Label priority: the saving text appears only while state.saving holds and spot.at(null) is
    // true; the upload text appears whenever a file is uploading; otherwise the plain label shows.
    // The button is disabled in both busy states, whatever the caller passes as enabled.
    // spot.press(null) runs before onClick, so the spot is marked before the save starts.
    PoolButton(
        text = when {
            state.saving && spot.at(null) -> "Сохраняем…"
            state.uploading -> WAIT_UPLOAD
            else -> "Сохранить"
        },
        onClick = {
            spot.press(null)
            onClick()
        },
        fullWidth = true,
        enabled = enabled && !state.saving && !state.uploading,
    )
}

/**
 * Кнопка «Сохранить» редактируемой секции; пока идёт загрузка файла, она неактивна.
 */
@Composable
private fun BlockSave(
    spot: SaveSpot,
    block: String,
    state: PoolSettingsState,
    enabled: Boolean,
    onSave: () -> Unit,
    why: String? = null,
) {
    // The caller's enabled flag is also cleared while a file uploads. The block key, wait text and
    // optional reason text go to BlockSaveButton unchanged, and the button sits 12 dp below its
    // block.
    BlockSaveButton(
        spot = spot,
        block = block,
        state = state,
        enabled = enabled && !state.uploading,
        onSave = onSave,
        modifier = Modifier.padding(top = 12.dp),
        waitText = WAIT_UPLOAD,
        hint = why,
    )
}

@Composable
private fun RowTitle(text: String) {
    // Heading above each repeated row (phone, schedule line, stage, checklist section, rule). Each
    // caller numbers it from 1.
    Text(
        text,
        modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
        color = cyan700,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 19.sp,
    )
}

/** Форма из сохранённого содержимого: числа — текстом, медиа — списком id. */
private fun infoForm(c: PoolInfoContent) = PoolInfoForm(
    address = c.address,
    mapUrl = c.mapUrl,
    phones = c.phones,
    schedule = c.schedule,
    officeSchedule = c.officeSchedule,
    scheduleNote = c.scheduleNote,
    lengthM = numText(c.lengthM),
    lanes = numText(c.lanes),
    freeSwimPerLane = numText(c.freeSwimPerLane),
    depthFromM = numText(c.depthFromM),
    depthToM = numText(c.depthToM),
    about = c.about,
    mediaIds = c.media.map { it.id },
    vkUrl = c.vkUrl,
    okUrl = c.okUrl,
)

private fun vkError(s: String) =
    if (s.isNotBlank() && !VK_URL.matches(s.trim())) "Ссылка на страницу на vk.com или vk.ru" else null

/**
 * Same rule as vkError, checked against OK_URL: only ok.ru hosts pass, with an optional scheme and
 * an optional www or m prefix.
 */
private fun okError(s: String) =
    if (s.isNotBlank() && !OK_URL.matches(s.trim())) "Ссылка на страницу на ok.ru" else null

/**
 * Builds the status line under the temperature field. If the reading is not marked measured, or
 * has no update time, the head is returned with a not-measured mark. Otherwise the date and time
 * are appended, and the updater's name follows a middle dot when it is non-blank. A blank or null
 * name adds nothing.
 */
private fun waterNow(w: PoolWater): String {
    val head = "На сайте сейчас ${numText(w.tempC)} °C"
    val at = w.updatedAt
    if (!w.measured || at == null) return "$head (не измерено)"
    val who = w.updatedBy?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
    return "$head · обновлено ${formatDate(at)}, ${formatTime(at)}$who"
}

// Pool info editor: the draft form, the water temperature field, the checks that
// decide whether saving is allowed, and the save action.
@Composable
fun PoolInfoPage(
    loaded: PoolSettingsResponse,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    onClose: () -> Unit,
) {
    val saved = loaded.info
    val formState = rememberDraft(PoolInfoForm.serializer(), saved) { infoForm(saved) }
    val form by formState
    // dirty is recomputed on every recomposition by comparing the draft with infoForm(saved).
    // Typing a field back to its saved value therefore makes the form clean again.
    val dirty = form != infoForm(saved)

    val water = loaded.water
    // Only a measured temperature is shown as the starting value of the field.
    val waterSaved = water?.takeIf { it.measured }?.let { numText(it.tempC) } ?: ""
    // Kept across recreation by rememberSaveable. Because water is the key, the field resets to
    // the saved value whenever the loaded water object changes. An unmeasured reading starts as an
    // empty field.
    val waterTextState = rememberSaveable(water) { mutableStateOf(waterSaved) }
    val waterText by waterTextState
    val waterNum = numIn(waterText)
    // No error appears for a blank field or when the response has no water block. Otherwise the
    // text must parse, and the value must lie between minC and maxC inclusive. With bounds of 24
    // and 32, for example, 33 gets the range message.
    val waterError = if (water != null && waterText.isNotBlank()) {
        when {
            waterNum == null -> "Числом: например, 28,5"
            waterNum < water.minC || waterNum > water.maxC ->
                "От ${numText(water.minC)} до ${numText(water.maxC)} °C"
            else -> null
        }
    } else {
        null
    }
    // waterOk alone enables the water block's own save button. waterDirty compares the trimmed
    // text with the starting value, so any value typed over an unmeasured reading counts as a
    // change.
    val waterOk = water != null && waterText.isNotBlank() && waterError == null
    val waterDirty = water != null && waterText.trim() != waterSaved

    val busy = state.saving
    val numbersOk = listOf(form.lengthM, form.lanes, form.freeSwimPerLane, form.depthFromM, form.depthToM)
        .all { numError(it) == null }
    // Both grids must pass. Rows that are entirely empty pass, because scheduleProblems reports
    // nothing for them, and save later drops them.
    val scheduleOk = (form.schedule + form.officeSchedule).all { scheduleProblems(it).ok }
    val socialOk = vkError(form.vkUrl) == null && okError(form.okUrl) == null
    // A phone row needs ten digits, or no digits and no title, as its field's error says.
    val phonesOk = form.phones.all { p -> phoneDigits(p.phone).let { if (it.isEmpty()) p.title.isBlank() else it.length >= 10 } }
    val canSave = dirty && numbersOk && phonesOk && scheduleOk && socialOk
    // Only the first failing check is reported, in the order numbers, phones, schedule, social.
    // Nothing is shown while the form is unchanged.
    val why = when {
        !dirty -> null
        !numbersOk -> "Не сохранить: в блоке «Чаша» — не число"
        !phonesOk -> "Не сохранить: в блоке «Телефоны» — строка без полного номера"
        !scheduleOk -> "Не сохранить: в расписании есть строка без дней или без времени"
        !socialOk -> "Не сохранить: в блоке «Соцсети» — ссылка не на ту соцсеть"
        else -> null
    }

    // A single spot object is shared by every block save button and the bottom button on this
    // page.
    val spot = rememberSaveSpot()
    // Empty schedule rows are dropped before the form is sent.
    val save: () -> Unit = {
        vm.saveInfo(
            form.copy(
                schedule = form.schedule.filterNot { scheduleRowEmpty(it) },
                officeSchedule = form.officeSchedule.filterNot { scheduleRowEmpty(it) },
            ),
            onClose,
        )
    }

    // The third argument combines unsaved form edits, unsaved water text and an upload in
    // progress. The stored update time under the pool_info key is passed for the header note.
    SettingsPageColumn(
        SettingsPage.Info.title,
        updatedNote(loaded.updated["pool_info"]),
        dirty || waterDirty || state.uploading,
        onClose,
    ) {
        // The state holders themselves are passed, not their values, so the content writes edits
        // back into the same draft and water text that this page validates.
        PoolInfoPageContent(water, busy, waterTextState, waterError, spot, state, waterOk, vm, formState, canSave, save, why)
    }
}

/** Содержимое страницы «О бассейне»: вода, адрес, телефоны, расписание, чаша,
 *  описание, соцсети и медиа — каждый блок со своей кнопкой сохранения. */
@Composable
private fun ColumnScope.PoolInfoPageContent(
    water: PoolWater?,
    busy: Boolean,
    waterText: MutableState<String>,
    waterError: String?,
    spot: SaveSpot,
    state: PoolSettingsState,
    waterOk: Boolean,
    vm: PoolSettingsViewModel,
    form: MutableState<PoolInfoForm>,
    canSave: Boolean,
    save: () -> Unit,
    why: String?,
) {
    // The whole water block, including its save button, is shown only when the response carries
    // water data.
    water?.let { w ->
        SectionKicker("Вода сегодня")
        PoolField(
            value = waterText.value,
            onChange = remember(waterText) {
                {
                    // Only digits, commas and dots are kept, then the first five characters. For
                    // example, 28,5° becomes 28,5, and 123.456 becomes 123.4.
                    it: String ->
                    waterText.value = it.filter { c -> c.isDigit() || c == ',' || c == '.' }
                        .take(5)
                }
            },
            label = "Температура, °C",
            placeholder = "Например, 28,5",
            keyboardType = KeyboardType.Decimal,
            enabled = !busy,
            error = waterError,
        )
        SettingsNote(waterNow(w), Modifier.padding(top = 6.dp))
        // Температура сохраняется отдельно от остальной формы.
        val saveWater = remember(vm, waterText) { {
            val t = parseWaterText(waterText.value)
            if (t != null) vm.saveWater(t)
        } }
        BlockSave(spot, "water", state, waterOk, saveWater)
    }

    SectionKicker("Где мы")
    // The address is cut to 300 characters on every edit.
    PoolField(
        value = form.value.address,
        onChange = remember(form) { { it: String ->
            form.value = form.value.copy(address = it.take(300))
        } },
        label = "Адрес",
        placeholder = "г. Энск, ул. Набережная, 5",
        singleLine = false,
        enabled = !busy,
    )
    Spacer(Modifier.height(14.dp))
    // The map link is trimmed before it is cut to 500 characters, so spaces pasted around a link
    // are dropped as they are typed.
    PoolField(
        value = form.value.mapUrl,
        onChange = remember(form) { { it: String ->
            form.value = form.value.copy(mapUrl = it.trim().take(500))
        } },
        label = "Ссылка на карту",
        placeholder = "https://yandex.ru/maps/…",
        keyboardType = KeyboardType.Uri,
        enabled = !busy,
        helper = "Найдите бассейн в Яндекс Картах, нажмите «Поделиться» и вставьте ссылку сюда",
    )
    // Every block below, except water, passes the same save lambda, canSave and why, so each block
    // button submits the whole form. Only the block key differs.
    BlockSave(spot, "where", state, canSave, save, why)

    SectionKicker("Телефоны")
    form.value.phones.forEachIndexed { index, phone ->
        RowTitle("Телефон ${index + 1}")
        PoolField(
            value = phone.title,
            onChange = remember(form, index, phone) {
                { it: String ->
                    form.value = form.value.copy(
                        phones = form.value.phones.mapIndexed { j, p -> if (j == index) phone.copy(title = it) else p }
                    )
                }
            },
            label = "Кому звонить",
            placeholder = "Администратор, касса бассейна…",
            enabled = !busy,
        )
        Spacer(Modifier.height(8.dp))
        // The field shows only the digits of the stored number, and each edit stores the value
        // that PhoneField reports.
        PhoneField(
            value = phoneDigits(phone.phone),
            onValueChange = remember(form, index, phone) {
                { it: String ->
                    form.value = form.value.copy(
                        phones = form.value.phones.mapIndexed { j, p -> if (j == index) phone.copy(phone = it) else p }
                    )
                }
            },
            label = "Номер",
            enabled = !busy,
            supportingText = when {
                // Строку с названием, но без номера, не сохранить.
                phoneDigits(phone.phone).isEmpty() && !phone.title.isBlank() ->
                    "Без номера строку не сохранить"
                // For example, 9001234 has seven digits and gets the ten-digit hint. An empty
                // number with a blank title shows no message and passes phonesOk.
                phoneDigits(phone.phone).let { it.isNotEmpty() && it.length < 10 } ->
                    "Номер — десять цифр после +7"
                else -> null
            },
        )
        ListControls(
            index = index, size = form.value.phones.size, enabled = !busy,
            onMove = remember(form, index) { { d: Int ->
                val phones = form.value.phones.toMutableList()
                // A move outside the list is ignored. For example, moving index 0 up (d = -1)
                // gives target -1, so the list is unchanged. Otherwise removeAt followed by add at
                // the target swaps neighbours for a step of one.
                val target = index + d
                if (target in phones.indices) {
                    phones.add(target, phones.removeAt(index))
                    form.value = form.value.copy(phones = phones)
                }
            } },
            onRemove = remember(form, index) {
                {
                    // Removal rebuilds the list without the row at index. Later rows shift down
                    // and are renumbered on the next recomposition.
                    val f0 = form.value
                    form.value = f0.copy(phones = f0.phones.filterIndexed { j, _ -> j != index })
                }
            },
        )
    }
    // Не больше 10 телефонов.
    if (form.value.phones.size < MAX_PHONES) {
        // Adds an empty phone row. That row passes phonesOk until a title is typed without a
        // number.
        PoolButton(
            "+ Телефон",
            { val f0 = form.value; form.value = f0.copy(phones = f0.phones + PoolPhone()) },
            PoolButtonVariant.Secondary, enabled = !busy, fullWidth = true,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
    SettingsNote("Номер — так, как его наберут: «8 900 000-00-00» или «00-00-00». Порядок — как на сайте.", Modifier.padding(top = 6.dp))
    BlockSave(spot, "phones", state, canSave, save, why)

    // Две сетки расписания: бассейна и администратора.
    ScheduleRows("Расписание чаши бассейна", form.value.schedule, !busy,
        remember(form) { { rows: List<PoolScheduleRow> ->
            form.value = form.value.copy(schedule = rows) } })
    // Both schedule blocks save the whole form, and empty rows are filtered out in save.
    BlockSave(spot, "schedule", state, canSave, save, why)
    // The office grid uses the same row editor and the same validation as the pool grid.
    ScheduleRows("Расписание администратора (офис 209)", form.value.officeSchedule, !busy,
        remember(form) { { rows: List<PoolScheduleRow> ->
            form.value = form.value.copy(officeSchedule = rows) } })
    Spacer(Modifier.height(14.dp))
    PoolField(
        value = form.value.scheduleNote,
        onChange = remember(form) { { it: String ->
            form.value = form.value.copy(scheduleNote = it.take(300))
        } },
        label = "Примечание",
        placeholder = "Например: в праздничные дни — по отдельному расписанию",
        singleLine = false,
        enabled = !busy,
    )
    // Days that appear in no row are treated as days off, so an empty grid means every day is off.
    SettingsNote("Дни, которых нет ни в одной строке, — выходные.", Modifier.padding(top = 6.dp))
    BlockSave(spot, "office", state, canSave, save, why)

    SectionKicker("Чаша")
    Row(Modifier.fillMaxWidth()) {
        PoolField(
            value = form.value.lengthM,
            onChange = remember(form) { {
                // Length is cut to 8 characters. The depth fields keep 6, and lanes keep 4.
                it: String -> form.value = form.value.copy(lengthM = it.take(8))
            } },
            label = "Длина, м", placeholder = "25",
            modifier = Modifier.weight(1f), keyboardType = KeyboardType.Decimal,
            enabled = !busy,
            error = numError(form.value.lengthM),
        )
        Spacer(Modifier.width(10.dp))
        // Дорожки — целым числом.
        PoolField(
            value = form.value.lanes,
            onChange = remember(form) { {
                // Lanes use the same numError check as the other bowl numbers.
                it: String -> form.value = form.value.copy(lanes = it.take(4))
            } },
            label = "Дорожек", placeholder = "6",
            modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number,
            enabled = !busy,
            error = numError(form.value.lanes),
        )
    }
    Spacer(Modifier.height(14.dp))
    Row(Modifier.fillMaxWidth()) {
        PoolField(
            value = form.value.depthFromM,
            onChange = remember(form) { {
                // Depth from and depth to are checked only individually; the code does not compare
                // them with each other.
                it: String -> form.value = form.value.copy(depthFromM = it.take(6))
            } },
            label = "Глубина от, м", placeholder = "1,2",
            modifier = Modifier.weight(1f), keyboardType = KeyboardType.Decimal,
            enabled = !busy,
            error = numError(form.value.depthFromM),
        )
        Spacer(Modifier.width(10.dp))
        PoolField(
            value = form.value.depthToM,
            onChange = remember(form) { {
                it: String -> form.value = form.value.copy(depthToM = it.take(6))
            } },
            label = "Глубина до, м", placeholder = "1,8",
            modifier = Modifier.weight(1f), keyboardType = KeyboardType.Decimal,
            enabled = !busy,
            error = numError(form.value.depthToM),
        )
    }
    BlockSave(spot, "bowl", state, canSave, save, why)

    SectionKicker("О клубе")
    PoolField(
        value = form.value.about,
        onChange = remember(form) { { it: String ->
            form.value = form.value.copy(about = it.take(2000))
        } },
        label = "Пара слов о клубе",
        singleLine = false, minLines = 3,
        enabled = !busy,
    )
    BlockSave(spot, "about", state, canSave, save, why)

    SectionKicker("Соцсети")
    PoolField(
        value = form.value.vkUrl,
        onChange = remember(form) { {
            it: String -> form.value = form.value.copy(vkUrl = it.trim().take(300))
        } },
        label = "ВКонтакте", placeholder = "https://vk.com/…",
        keyboardType = KeyboardType.Uri,
        enabled = !busy,
        error = vkError(form.value.vkUrl),
    )
    Spacer(Modifier.height(14.dp))
    PoolField(
        value = form.value.okUrl,
        onChange = remember(form) { {
            it: String -> form.value = form.value.copy(okUrl = it.trim().take(300))
        } },
        label = "Одноклассники", placeholder = "https://ok.ru/…",
        keyboardType = KeyboardType.Uri,
        enabled = !busy,
        error = okError(form.value.okUrl),
    )
    SettingsNote("Значок появится в подвале сайта, когда ссылка вписана; пусто — значка нет.", Modifier.padding(top = 6.dp))
    BlockSave(spot, "social", state, canSave, save, why)

    // The media list holds ids, taken from the saved media by infoForm, and any change replaces
    // the list in the draft.
    SettingsMediaBlock(
        media = form.value.mediaIds,
        state = state,
        vm = vm,
        enabled = !busy,
        onChange = remember(form) { { urls: List<String> ->
            form.value = form.value.copy(mediaIds = urls)
        } },
    )

    Spacer(Modifier.height(20.dp))
    SettingsError(state.error)
    // The bottom button is enabled by the same canSave as the block buttons, and it also marks the
    // shared spot.
    SaveButton(state, spot, canSave, save)
}


/**
 * Edits one schedule grid. Every change is sent through onRows as a whole new list; the rows
 * passed in are never mutated.
 */
@Composable
private fun ScheduleRows(
  heading: String,
  rows: List<PoolScheduleRow>,
  enabled: Boolean,
  onRows: (List<PoolScheduleRow>) -> Unit,
) {
  SectionKicker(heading)
  // An empty grid shows a note that every day is off, while the add button below stays available.
  if (rows.isEmpty()) {
    SettingsNote("Строк нет — все дни выходные.")
  }
  rows.forEachIndexed { i, row ->
    val problems = scheduleProblems(row)
    // Replaces row i in a copy of the current rows. The key includes rows, so the lambda never
    // writes into an outdated list.
    val update = remember(onRows, rows, i) { { next: PoolScheduleRow -> onRows(rows.toMutableList().also { it[i] = next }) } }
    RowTitle("Строка ${i + 1}")
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      (1..7).forEach { day ->
        val on = day in row.days
        // Tapping a day toggles it in the set. For example, days {1, 2, 3} with day 2 tapped
        // become {1, 3}. Selected days use the primary style.
        PoolButton(
          text = DAY_LABELS[day - 1],
          onClick = remember(update, row, on, day) {
            { -> update(row.copy(days = if (on) row.days - day else row.days + day)) }
          },
          variant = if (on) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
          enabled = enabled,
          compact = true,
        )
      }
    }
    // The days message appears only for a row that has some content but no days, as decided by
    // scheduleProblems.
    problems.days?.let { problem ->
      Text(
        problem,
        color = magenta700,
        fontSize = 12.5.sp,
        lineHeight = 16.sp,
        modifier = Modifier.padding(top = 4.dp),
      )
    }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth()) {
      // The field gets only the digits, so a stored "09:00" is edited as "0900", and the entered
      // digits are stored as "HH:MM" through timeText.
      PoolField(
        value = row.from.filter { it.isDigit() },
        onValueChange = remember(update, row) { ->
          { given: String -> update(row.copy(from = timeText(given))) }
        },
        label = "С",
        placeholder = "08:00",
        modifier = Modifier.weight(1f),
        keyboard = KeyboardType.Number,
        enabled = enabled,
        error = problems.from,
        visualTransformation = TimeMask,
      )
      Spacer(Modifier.width(10.dp))
      PoolField(
        value = row.to.filter { it.isDigit() },
        onValueChange = remember(update, row) { ->
          { given: String -> update(row.copy(to = timeText(given))) }
        },
        label = "До",
        placeholder = "20:00",
        modifier = Modifier.weight(1f),
        keyboard = KeyboardType.Number,
        enabled = enabled,
        error = problems.to,
        visualTransformation = TimeMask,
      )
    }
    // Moving is delegated to moveAt on a copy of the list. Removal drops row i from a copy.
    ListControls(
      index = i,
      size = rows.size,
      enabled = enabled,
      onMove = remember(onRows, rows, i) { ->
        { d: Int -> onRows(rows.toMutableList().moveAt(i, d)) }
      },
      onRemove = remember(onRows, rows, i) { ->
        { -> onRows(rows.toMutableList().also { it.removeAt(i) }) }
      },
    )
  }
  // New rows start as Monday to Friday (days 1 to 5), 09:00 to 20:00, up to MAX_SCHEDULE rows.
  if (rows.size < MAX_SCHEDULE) {
    PoolButton(
      text = "Добавить строку",
      onClick = remember(onRows, rows) { ->
        { -> onRows(rows + PoolScheduleRow(days = setOf(1, 2, 3, 4, 5), from = "09:00", to = "20:00")) }
      },
      variant = PoolButtonVariant.Secondary,
      enabled = enabled,
      compact = true,
      modifier = Modifier.padding(top = 6.dp),
    )
  }
}

/** Из серверного таймлайна — форма редактора (минуты → строка). */
private fun timelineForm(c: PoolTimelineContent) = PoolTimelineForm(
    stages = c.stages.map { PoolStageForm(title = it.title, minutes = numText(it.minutes), text = it.text) },
    note = c.note,
    media = c.media.map { it.id },
)

/**
 * Timeline page. It uses the same draft-and-compare pattern as the info page, and saving needs a
 * change plus minutes that are blank or numeric for every stage.
 */
@Composable
internal fun PoolTimelinePage(
    loaded: PoolSettingsResponse,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    onClose: () -> Unit,
) {
    val saved = loaded.timeline
    val form = rememberDraft(PoolTimelineForm.serializer(), saved) { timelineForm(saved) }
    val made = form.value
    val dirty = made != timelineForm(saved)
    val busy = state.saving
    val numbersOk = made.stages.all { numError(it.minutes) == null }
    val save = rememberSaveSpot()
    // The lambda reads form.value when called, so the latest draft is sent even though it is
    // remembered only on vm, onClose and form.
    val onBack: () -> Unit = remember(vm, onClose, form) { { vm.saveTimeline(form.value, onClose) } }
    SettingsPageColumn(SettingsPage.Timeline.title, updatedNote(loaded.updated["pool_timeline"]), dirty || state.uploading, onClose) {
        timelineFields(busy, form, save, state, dirty, numbersOk, onBack, vm)
    }
}

/** Страница «Этапы»: этапы по порядку, примечание, медиа и сохранение. */
@Composable
private fun ColumnScope.timelineFields(
    busy: Boolean,
    formState: MutableState<PoolTimelineForm>,
    spot: SaveSpot,
    state: PoolSettingsState,
    dirty: Boolean,
    numbersOk: Boolean,
    save: () -> Unit,
    vm: PoolSettingsViewModel,
) {
    // The delegate writes straight into the shared state, so each assignment below replaces the
    // whole draft.
    var form by formState

    // Swaps in the updated stage at index i and keeps the others. For example, mutate(1, s) on
    // stages [a, b, c] gives [a, s, c].
    fun mutate(i: Int, updated: PoolStageForm) {
        form = form.copy(stages = form.stages.mapIndexed { j, stage -> if (j == i) updated else stage })
    }

    // A target outside the list returns without calling onChange. For example, from 2 by -1 moves
    // the third stage to index 1, ahead of the second.
    fun moveStage(
        form: PoolTimelineForm,
        from: Int,
        onChange: (PoolTimelineForm) -> Unit,
        by: Int,
    ) {
        val to = from + by
        if (to !in form.stages.indices) return
        val list = form.stages.toMutableList()
        list.add(to, list.removeAt(from))
        onChange(form.copy(stages = list))
    }

    SettingsNote("Этапы по порядку: что делают и сколько минут. Родители читают это перед первой тренировкой.")
    form.stages.forEachIndexed { i, stage ->
        RowTitle("Этап ${i + 1}")
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            PoolField(
                value = stage.title,
                onValueChange = { mutate(i, stage.copy(title = it)) },
                label = "Название", placeholder = "Зал",
                modifier = Modifier.weight(2f),
                enabled = !busy,
            )
            Spacer(Modifier.width(10.dp))
            PoolField(
                value = stage.minutes,
                onValueChange = { mutate(i, stage.copy(minutes = it)) },
                label = "Минут", placeholder = "45",
                modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number,
                enabled = !busy, error = numError(stage.minutes),
            )
        }
        Spacer(Modifier.height(8.dp))
        PoolField(
            value = stage.text,
            onValueChange = { mutate(i, stage.copy(text = it)) },
            label = "Что делают", placeholder = "Разминка, ОФП, растяжка. Шорты и футболка.",
            singleLine = false, minLines = 2, enabled = !busy,
        )
        // Move and remove act on the draft as it is when they are clicked, through the delegate.
        ListControls(
            i, form.stages.size, !busy,
            move = { by -> moveStage(form, i, { form = it }, by) },
            remove = {
                form = form.copy(stages = form.stages.filterIndexed { j, _ -> j != i })
            },
        )
    }
    // Adds an empty stage, up to MAX_STAGES.
    if (form.stages.size < MAX_STAGES) {
        PoolButton(
            text = "+ Этап", variant = PoolButtonVariant.Secondary, fillWidth = true,
            enabled = !busy, onClick = {
                form = form.copy(stages = form.stages + PoolStageForm())
            }, modifier = Modifier.padding(top = 6.dp),
        )
    }
    Spacer(Modifier.height(16.dp))
    // The note is cut to 300 characters on every edit.
    PoolField(
        value = form.note,
        onValueChange = { form = form.copy(note = it.take(300)) },
        label = "Примечание", placeholder = "У дошкольников — только вода, без зала.",
        singleLine = false, enabled = !busy,
    )
    // The reason text appears only when the draft has changed but some stage's minutes fail
    // numError.
    BlockSave(
        spot, "stages", state, dirty && numbersOk, save,
        if (dirty && !numbersOk) "Не сохранить: минуты у этапа — числом" else null,
    )
    SettingsMediaBlock(
        media = form.media,
        state = state,
        vm = vm,
        enabled = !busy,
        onChange = { form = form.copy(media = it) },
    )
    Spacer(Modifier.height(20.dp))
    SettingsError(state.error)
    // The bottom button uses the same rule as the block button: changed and numerically valid.
    SaveButton(state, spot, dirty && numbersOk, save)
}

/**
 * Items are joined with newlines so that each category edits as a single text field. toBody splits
 * them back into lines.
 */
private fun checklistForm(c: PoolChecklistContent) =
    ChecklistForm(c.categories.map { ChecklistCategoryForm(it.title, it.items.joinToString("\n")) }, c.media.map { it.id })

// Пункты категории: по строке на пункт, пустые отбрасываются, не больше 30.
private fun ChecklistForm.toBody() = PoolChecklistForm(
    categories = categories.map { cat ->
        PoolChecklistCategory(
            title = cat.title.trim(),
            items = cat.items.lines().map { it.trim() }.filter { it.isNotEmpty() }.take(MAX_ITEMS),
        )
    },
    media = media,
)

// ── Гайд для гостей: список ───────────────────────────────────────────────

@Composable
fun PoolChecklistPage(
    loaded: PoolSettingsResponse,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    onClose: () -> Unit,
) {
    val saved = loaded.checklist
    var form by rememberDraft(ChecklistForm.serializer(), saved) { checklistForm(saved) }
    // The comparison is made on the joined text, so even a trailing blank line in a category marks
    // the page dirty, although toBody drops that line.
    val dirty = form != checklistForm(saved)
    val busy = state.saving
    val spot = rememberSaveSpot()
    // toBody is applied when the button is clicked. At that point titles are trimmed, empty item
    // lines are dropped, and only the first 30 items are kept. For example, "Очки\n\n Шапочка "
    // becomes two items.
    val save: () -> Unit = { vm.saveChecklist(form.toBody(), onClose) }
    SettingsPageColumn(SettingsPage.Checklist.title, updatedNote(loaded.updated["pool_checklist"]), dirty || state.uploading, onClose) {
        SettingsNote("Разделы списка и вещи в них — по одной вещи в строке.")
        form.categories.forEachIndexed { i, cat ->
            RowTitle("Раздел ${i + 1}")
            // Titles are cut to 80 characters. The error appears only when a title is blank but
            // its section has item text.
            PoolField(
                value = cat.title,
                onValueChange = { v -> form = form.copy(categories = form.categories.replaced(i, cat.copy(title = v.take(80)))) },
                label = "Название раздела",
                placeholder = "Документы и справки",
                enabled = !busy,
                error = if (cat.title.isBlank() && cat.items.isNotBlank()) "У раздела нет названия" else null,
            )
            Spacer(Modifier.height(8.dp))
            PoolField(
                value = cat.items,
                onValueChange = { v -> form = form.copy(categories = form.categories.replaced(i, cat.copy(items = v))) },
                label = "Что взять — по одной вещи в строке",
                placeholder = "Шапочка для плавания\nОчки для плавания",
                singleLine = false,
                minLines = 3,
                enabled = !busy,
            )
            // Move and remove rebuild the category list through moved and filterIndexed on the
            // current draft.
            ListControls(i, form.categories.size, !busy,
                move = { d -> form = form.copy(categories = form.categories.moved(i, d)) },
                remove = { form = form.copy(categories = form.categories.filterIndexed { j, _ -> j != i }) },
            )
        }
        // Adds an empty section, up to MAX_CATEGORIES.
        if (form.categories.size < MAX_CATEGORIES) {
            PoolButton("+ Раздел", { form = form.copy(categories = form.categories + ChecklistCategoryForm()) },
                variant = PoolButtonVariant.Secondary, enabled = !busy, fullWidth = true,
                modifier = Modifier.padding(top = 6.dp))
        }
        // Both save buttons here are enabled by dirty alone, with no reason text.
        BlockSave(spot, "categories", state, dirty, onSave = save)

        SettingsMediaBlock(form.media, state, vm, !busy) { form = form.copy(media = it) }

        Spacer(Modifier.height(20.dp))
        SettingsError(state.error)
        SaveButton(state, spot, dirty, save)
    }
}

// ── Правила бассейна ──────────────────────────────────────────────────────

private fun rulesForm(c: PoolRulesContent) = PoolRulesForm(
    items = c.items,
    media = c.media.map { it.id },
)

@Composable
fun PoolRulesPage(
    loaded: PoolSettingsResponse,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    onClose: () -> Unit,
) {
    val saved = loaded.rules
    val formState = rememberDraft(PoolRulesForm.serializer(), saved) { rulesForm(saved) }
    val form by formState
    // dirty compares the draft with rulesForm(saved), which keeps the rule items as they are and
    // reduces media to ids.
    val dirty = form != rulesForm(saved)
    val busy = state.saving
    val spot = rememberSaveSpot()
    // The update time under the pool_rules key is shown, and the page counts as changed while a
    // file uploads.
    SettingsPageColumn(SettingsPage.Rules.title, updatedNote(loaded.updated["pool_rules"]), dirty || state.uploading, onClose) {
        RulesBody(vm, state, busy, formState, spot, dirty, onClose)
    }
}

// Column content of the rules page: one title/text pair per rule, the add button,
// the block save row, attached media and the page save button.
@Composable
internal fun ColumnScope.RulesBody(
    vm: PoolSettingsViewModel,
    state: PoolSettingsState,
    busy: Boolean,
    form: MutableState<PoolRulesForm>,
    spot: SaveSpot,
    dirty: Boolean,
    onClose: () -> Unit,
) {
    // form.value is read when the button is clicked, so the current draft is saved and onClose is
    // passed to the view model.
    val save = { vm.saveRules(form.value, onClose) }
    SettingsNote(
        "Правило — заголовок и пара предложений: возраст, справки, пересчёт при болезни. Порядок — как родители их прочитают.",
    )
    form.value.items.forEachIndexed { i, rule ->
        RowTitle("Правило ${i + 1}")
        // Titles are cut to 120 characters. The error appears only for a blank title whose rule
        // has text.
        PoolField(
            value = rule.title,
            onValueChange = { v -> form.value = form.value.copy(items = form.value.items.replaced(i, rule.copy(title = v.take(120)))) },
            label = "Заголовок",
            placeholder = "Справка на энтеробиоз",
            enabled = !busy,
            error = if (rule.title.isBlank() && rule.text.isNotBlank()) "У правила нет заголовка" else null,
        )
        Spacer(Modifier.height(8.dp))
        // Rule text is cut to 2000 characters on every edit.
        PoolField(
            value = rule.text,
            onValueChange = { v -> form.value = form.value.copy(items = form.value.items.replaced(i, rule.copy(text = v.take(2000)))) },
            label = "Текст",
            singleLine = false,
            minLines = 2,
            enabled = !busy,
        )
        // Move and remove rebuild the items through moved and filterIndexed on the current draft.
        ListControls(
            index = i,
            size = form.value.items.size,
            enabled = !busy,
            onMove = { d -> form.value = form.value.copy(items = form.value.items.moved(i, d)) },
            onRemove = { form.value = form.value.copy(items = form.value.items.filterIndexed { idx, _ -> idx != i }) },
        )
    }
    // Adds an empty rule, up to MAX_RULES.
    if (form.value.items.size < MAX_RULES) {
        PoolButton(
            "+ Правило",
            { form.value = form.value.copy(items = form.value.items + PoolRule()) },
            PoolButtonVariant.Secondary,
            enabled = !busy,
            fullWidth = true,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
    // The block button and the bottom button share the spot, the dirty flag and the save lambda.
    BlockSave(spot, "rules", state, dirty, save)
    SettingsMediaBlock(
        media = form.value.media,
        state = state,
        vm = vm,
        enabled = !busy,
        onChange = { paths -> form.value = form.value.copy(media = paths) },
    )
    Spacer(Modifier.height(20.dp))
    SettingsError(state.error)
    SaveButton(state, spot, dirty, save)
}

/**
 * A row counts as empty only when it has no days and both times are blank. Such rows skip
 * validation, and the info page drops them before saving.
 */
private fun scheduleRowEmpty(row: PoolScheduleRow): Boolean = row.days.isEmpty() && row.from.isBlank() && row.to.isBlank()

/** Оставляет до четырёх цифр и ставит двоеточие после часов. */
private fun timeText(raw: String): String {
    // Keeps at most four digits and puts a colon after the first two. For example, 0930 becomes
    // 09:30, 12345 becomes 12:34, and 93 stays 93.
    val d = raw.filter { it.isDigit() }.take(4)
    return if (d.length > 2) "${d.take(2)}:${d.drop(2)}" else d
}

/** «HH:MM» → сутки-минуты, либо null, если не время. 24:00 → 1440, дальше не пускаем. */
private fun clockMinutes(text: String): Int? {
    // Exactly four digits are required, so 7:00 (three digits) returns null. 09:30 gives 9 × 60 +
    // 30 = 570.
    val d = text.filter { it.isDigit() }
    if (d.length != 4) return null
    val h = d.take(2).toInt()
    val m = d.drop(2).toInt()
    // Hours up to 24 are allowed, but only 24:00 itself, which gives 1440. 24:30 and any minutes
    // above 59 are rejected.
    if (h > 24 || m > 59 || (h == 24 && m != 0)) return null
    return h * 60 + m
}

/**
 * Найденные ошибки строки расписания. Пусто — строка в порядке или и так пуста.
 */
private fun scheduleProblems(row: PoolScheduleRow): ScheduleProblems {
    // An empty row reports no problems at all, not even missing days.
    if (scheduleRowEmpty(row)) return ScheduleProblems(null, null, null)
    val from = clockMinutes(row.from)
    val to = clockMinutes(row.to)
    return ScheduleProblems(
        if (row.days.isEmpty()) "Отметьте дни недели" else null,
        when {
            row.from.isBlank() -> "Укажите время"
            from == null -> "Например, 08:00"
            else -> null
        },
        when {
            row.to.isBlank() -> "Укажите время"
            to == null -> "Например, 20:00"
            // The order check runs only when both times parse. For example, from 20:00 and to
            // 08:00 gives 480 ≤ 1200, so the later-time message is shown. Equal times fail as
            // well.
            from != null && to <= from -> "Позже, чем «с»"
            else -> null
        },
    )
}
