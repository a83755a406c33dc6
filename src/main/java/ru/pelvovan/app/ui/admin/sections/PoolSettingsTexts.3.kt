package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.data.remote.PoolInfoForm
import ru.pelvovan.app.data.remote.PoolPhone
import ru.pelvovan.app.data.remote.PoolScheduleRow
import ru.pelvovan.app.data.remote.PoolWater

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
    water?.let { w ->
        SectionKicker("Вода сегодня")
        PoolField(
            value = waterText.value,
            onChange = remember(waterText) {
                {
                    // Characters are filtered before the length cap, so pasted letters do not use
                    // up the limit. Five characters fit values like "28,5" or "100,5". Both comma
                    // and dot are kept because parsing happens later, in parseWaterText.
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
            // When the text does not parse, nothing is sent and the button click is silently
            // ignored. The field's own error is the only feedback.
            val t = parseWaterText(waterText.value)
            if (t != null) vm.saveWater(t)
        } }
        // The water block uses waterOk and its own lambda instead of canSave and save, and it
        // passes no reason text.
        BlockSave(spot, "water", state, waterOk, saveWater)
    }

    SectionKicker("Где мы")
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
    // Every block except water calls the same save with the same canSave. The key only tells which
    // button shows progress, so any block button saves the whole form.
    BlockSave(spot, "where", state, canSave, save, why)

    SectionKicker("Телефоны")
    form.value.phones.forEachIndexed { index, phone ->
        RowTitle("Телефон ${index + 1}")
        // The callbacks are keyed on index and phone, so the captured phone is the current entry
        // at this position. Each edit rebuilds the entry from it rather than from a stale copy.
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
        PhoneField(
            digits = phoneDigits(phone.phone),
            onDigitsChange = remember(form, index, phone) {
                { it: String ->
                    form.value = form.value.copy(
                        phones = form.value.phones.mapIndexed { j, p -> if (j == index) phone.copy(phone = it) else p }
                    )
                }
            },
            label = "Номер",
            enabled = !busy,
            error = when {
                // Строку с названием, но без номера, не сохранить.
                phoneDigits(phone.phone).isEmpty() && !phone.title.isBlank() ->
                    "Без номера строку не сохранить"
                // A row with no digits and a blank title gets no error. Any non-empty number
                // shorter than 10 digits is flagged, e.g. "123456" (6 digits).
                phoneDigits(phone.phone).let { it.isNotEmpty() && it.length < 10 } ->
                    "Номер — десять цифр после +7"
                else -> null
            },
        )
        ListControls(
            index = index, size = form.value.phones.size, enabled = !busy,
            onMove = remember(form, index) { { d: Int ->
                val phones = form.value.phones.toMutableList()
                // d is the step, so target can fall outside the list at either end. In that case
                // the move is ignored, which makes "up" on the first row and "down" on the last a
                // no-op.
                val target = index + d
                if (target in phones.indices) {
                    // The row is removed first, then inserted at target. Example: [A, B, C], index
                    // 0, d = 1 → [B, C] → [B, A, C].
                    phones.add(target, phones.removeAt(index))
                    form.value = form.value.copy(phones = phones)
                }
            } },
            onRemove = remember(form, index) {
                {
                    val f0 = form.value
                    // Deletion is by position, so two identical phone rows can be removed
                    // independently.
                    form.value = f0.copy(phones = f0.phones.filterIndexed { j, _ -> j != index })
                }
            },
        )
    }
    // Не больше 10 телефонов.
    if (form.value.phones.size < 10) {
        // The button is hidden once there are 10 rows, so the list cannot grow past that from this
        // screen.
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
    BlockSave(spot, "schedule", state, canSave, save, why)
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
    SettingsNote("Дни, которых нет ни в одной строке, — выходные.", Modifier.padding(top = 6.dp))
    BlockSave(spot, "office", state, canSave, save, why)

    SectionKicker("Чаша")
    Row(Modifier.fillMaxWidth()) {
        PoolField(
            value = form.value.lengthM,
            onChange = remember(form) { {
                // Length is only capped here, not filtered. Invalid input stays in the field and
                // is reported through numError.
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
            // These links are trimmed and capped like the map link. An empty value passes through,
            // and the note below ties that to hiding the icon.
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

    SettingsMediaBlock(
        urls = form.value.media,
        state = state,
        vm = vm,
        enabled = !busy,
        onChange = remember(form) { { urls: List<String> ->
            form.value = form.value.copy(media = urls)
        } },
    )

    Spacer(Modifier.height(20.dp))
    SettingsError(state.error)
    // The bottom button runs the same whole-form save as the per-block buttons.
    SaveButton(state, spot, canSave, save)
}
