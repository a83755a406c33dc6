package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.R
import ru.pelvovan.app.data.remote.PoolInfoForm
import ru.pelvovan.app.data.remote.PoolSettingsResponse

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
    var form by rememberDraft(PoolInfoForm.serializer(), saved) { infoForm(saved) }
    val dirty = form != infoForm(saved)

    val water = loaded.water
    // Only a measured temperature is shown as the starting value of the field.
    val waterSaved = water?.takeIf { it.measured }?.let { numText(it.tempC) } ?: ""
    // Keyed on water, so a newly loaded water value resets the field and drops the typed text.
    var waterText by rememberSaveable(water) { mutableStateOf(waterSaved) }
    val waterNum = numIn(waterText)
    // A blank field shows no error, but the send button stays off because waterOk also requires
    // text.
    val waterError = if (water != null && waterText.isNotBlank()) {
        when {
            waterNum == null -> "Числом: например, 28,5"
            // The bounds are inclusive, so exactly minC or maxC is accepted.
            waterNum < water.minC || waterNum > water.maxC ->
                "От ${numText(water.minC)} до ${numText(water.maxC)} °C"
            else -> null
        }
    } else {
        null
    }
    val waterOk = water != null && waterText.isNotBlank() && waterError == null
    // Text is trimmed before comparing, so added spaces alone don't count as a change. When no
    // measured value exists, waterSaved is empty and any typed text counts.
    val waterDirty = water != null && waterText.trim() != waterSaved

    val busy = state.saving
    val numbersOk = listOf(form.lengthM, form.lanes, form.freeSwimPerLane, form.depthFromM, form.depthToM)
        .all { numError(it) == null }
    val scheduleOk = (form.schedule + form.officeSchedule).all { scheduleProblems(it).ok }
    val socialOk = vkError(form.vkUrl) == null && okError(form.okUrl) == null
    // The water temperature is not part of this check; it is sent on its own through its button.
    val canSave = dirty && numbersOk && scheduleOk && socialOk
    // Only the first failing check is reported, in the order numbers, schedule, social. Nothing is
    // shown while the form is unchanged.
    val why = when {
        !dirty -> null
        !numbersOk -> "Не сохранить: в блоке «Чаша» — не число"
        !scheduleOk -> "Не сохранить: в расписании есть строка без дней или без времени"
        !socialOk -> "Не сохранить: в блоке «Соцсети» — ссылка не на ту соцсеть"
        else -> null
    }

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

    // Water edits and an ongoing upload are passed in here alongside form changes, although
    // canSave looks at the form only.
    SettingsPageColumn(
        SettingsPage.Info.title,
        updatedNote(loaded.updated["pool_info"]),
        dirty || waterDirty || state.uploading,
        onClose,
    ) {
        if (water != null) {
            ElementBlock(header = stringResource(R.string.admin_texts_card_water), hint = stringResource(R.string.admin_texts_card_water_hint)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    var waterFocused by remember { mutableStateOf(false) }
                    OutlinedTextField(value = waterText, onValueChange = { fresh -> waterText = fresh }, label = { Text(stringResource(R.string.admin_texts_water_temp)) }, supportingText = { if (waterError != null) Text(waterError) }, isError = waterError != null, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(0.5f).onFocusChanged { f -> waterFocused = f.isFocused }.spotlightTarget(spot.keyboardSpot, waterFocused))
                    Spacer(Modifier.width(8.dp))
                    // Disabled while a save is running, so a send can't overlap it.
                    SettingsActionButton(stringResource(R.string.admin_water_send), { vm.saveWaterTemp(waterText) }, enabled = waterOk && !busy)
                }
                SmallHint(stringResource(R.string.admin_texts_water_range, water.minC, water.maxC))
            }
        }
        PoolInfoContentForm(form = form, state = state, vm = vm, canSave = canSave, dirtyNote = why, spot = spot, onChange = { fresh -> form = fresh }, onSave = save)
        SettingsFormButtons(this, stringResource(R.string.admin_texts_reset), vm, SaveTarget.PoolInfo, busy, false, false, spot, canSave)
    }
}
