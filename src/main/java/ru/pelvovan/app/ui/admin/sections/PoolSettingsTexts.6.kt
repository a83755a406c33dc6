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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.data.remote.PoolStageForm
import ru.pelvovan.app.data.remote.PoolTimelineForm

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
    var form by formState

    fun mutate(i: Int, updated: PoolStageForm) {
        // Builds a new list with only index i replaced, so the state write sees a changed value
        // and the other stages keep their content.
        form = form.copy(stages = form.stages.mapIndexed { j, stage -> if (j == i) updated else stage })
    }

    fun moveStage(
        form: PoolTimelineForm,
        from: Int,
        onChange: (PoolTimelineForm) -> Unit,
        by: Int,
    ) {
        // A move past either end is ignored, so the first stage cannot go up and the last cannot
        // go down.
        val to = from + by
        if (to !in form.stages.indices) return
        val list = form.stages.toMutableList()
        // removeAt runs first, so `to` indexes the shortened list; e.g. [A, B, C] with from 0 and
        // by 1 becomes [B, C], then [B, A, C].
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
        // Removal filters by index, so later stages shift up and their "Этап" numbers change.
        ListControls(
            i, form.stages.size, !busy,
            move = { by -> moveStage(form, i, { form = it }, by) },
            remove = {
                form = form.copy(stages = form.stages.filterIndexed { j, _ -> j != i })
            },
        )
    }
    // At most 10 stages: at the cap the add button is not shown at all.
    if (form.stages.size < 10) {
        PoolButton(
            text = "+ Этап", variant = PoolButtonVariant.Secondary, fillWidth = true,
            enabled = !busy, onClick = {
                form = form.copy(stages = form.stages + PoolStageForm())
            }, modifier = Modifier.padding(top = 6.dp),
        )
    }
    Spacer(Modifier.height(16.dp))
    // Note input is cut to 300 characters, so a longer paste keeps only its start.
    PoolField(
        value = form.note,
        onValueChange = { form = form.copy(note = it.take(300)) },
        label = "Примечание", placeholder = "У дошкольников — только вода, без зала.",
        singleLine = false, enabled = !busy,
    )
    // Saving needs both unsaved changes and valid minutes; the hint appears only when there are
    // changes but some minutes fail the check.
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
    SaveButton(state, spot, dirty && numbersOk, save)
}
