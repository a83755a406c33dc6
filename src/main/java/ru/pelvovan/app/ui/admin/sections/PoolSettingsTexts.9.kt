package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.data.remote.PoolRule
import ru.pelvovan.app.data.remote.PoolRulesForm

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
    // The block save row and the page save button share this lambda. It reads form.value at click
    // time, so it saves the latest edits.
    val save = { vm.saveRules(form.value, onClose) }
    SettingsNote(
        "Правило — заголовок и пара предложений: возраст, справки, пересчёт при болезни. Порядок — как родители их прочитают.",
    )
    form.value.items.forEachIndexed { i, rule ->
        RowTitle("Правило ${i + 1}")
        // Titles are cut to 120 characters as typed. The error appears only when the text is
        // filled but the title is blank, so a fully empty rule shows none.
        PoolField(
            value = rule.title,
            onValueChange = { v -> form.value = form.value.copy(items = form.value.items.replaced(i, rule.copy(title = v.take(120)))) },
            label = "Заголовок",
            placeholder = "Справка на энтеробиоз",
            enabled = !busy,
            error = if (rule.title.isBlank() && rule.text.isNotBlank()) "У правила нет заголовка" else null,
        )
        Spacer(Modifier.height(8.dp))
        // Text is cut to 2000 characters as typed.
        PoolField(
            value = rule.text,
            onValueChange = { v -> form.value = form.value.copy(items = form.value.items.replaced(i, rule.copy(text = v.take(2000)))) },
            label = "Текст",
            singleLine = false,
            minLines = 2,
            enabled = !busy,
        )
        ListControls(
            index = i,
            size = form.value.items.size,
            enabled = !busy,
            onMove = { d -> form.value = form.value.copy(items = form.value.items.moved(i, d)) },
            onRemove = { form.value = form.value.copy(items = form.value.items.filterIndexed { idx, _ -> idx != i }) },
        )
    }
    // The add button disappears once the list holds 30 rules, so the cap limits only adding;
    // removing and reordering stay available.
    if (form.value.items.size < 30) {
        PoolButton(
            "+ Правило",
            { form.value = form.value.copy(items = form.value.items + PoolRule()) },
            PoolButtonVariant.Secondary,
            enabled = !busy,
            fullWidth = true,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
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
