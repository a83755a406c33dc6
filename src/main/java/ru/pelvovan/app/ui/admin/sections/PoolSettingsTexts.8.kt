package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.text.isBlank
import kotlin.text.take
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.data.remote.PoolRulesContent
import ru.pelvovan.app.data.remote.PoolRulesForm
import ru.pelvovan.app.data.remote.PoolSettingsResponse

// ── Гайд для гостей: список ───────────────────────────────────────────────

@Composable
fun PoolChecklistPage(
    loaded: PoolSettingsResponse,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    onClose: () -> Unit,
) {
    val saved = loaded.checklist
    var form by rememberDraft(ChecklistForm.serializer(), saved) {
        ChecklistForm(
            categories = saved.categories.map { c ->
                ChecklistCategoryForm(
                    title = c.title,
                    items = c.items.joinToString(", "),
                )
            },
            media = saved.media.map { it.id },
        )
    }
    // This must build the form exactly as the initial draft does, or the page would count as
    // edited before any change.
    val dirty = form != ChecklistForm(
        categories = saved.categories.map { ChecklistCategoryForm(it.title, it.items.joinToString(", ")) },
        media = saved.media.map { it.id },
    )
    val busy = state.saving
    val spot = rememberSaveSpot()
    // Blank-titled categories are dropped, but order keeps the form index, so it can have gaps:
    // with three categories and the second untitled, the saved orders are 0 and 2.
    val save: () -> Unit = {
        vm.setActionError(null)
        vm.saveChecklist(
            categories = form.categories.mapIndexedNotNull { i, c ->
                if (c.title.isBlank()) null else ChecklistCategoryDto(title = c.title.trim(), items = c.items.trim(), order = i)
            },
            media = form.media,
        ) { onClose() }
    }
    // An upload in progress is passed the same way as unsaved edits.
    SettingsPageColumn(SettingsPage.Checklist.title, updatedNote(loaded.updated["guest_checklist"]), dirty || state.uploading, onClose) {
        SettingsNote("Разделы списка и вещи в них — по одной вещи в строке.")
        form.categories.forEachIndexed { i, cat ->
            RowTitle("Раздел ${i + 1}")
            // Titles are capped at 80 characters. The error shows only when items exist without a
            // title, because such a category would be silently dropped on save.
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
            ListControls(i, form.categories.size, !busy,
                move = { d -> form = form.copy(categories = form.categories.moved(i, d)) },
                remove = { form = form.copy(categories = form.categories.filterIndexed { j, _ -> j != i }) },
            )
        }
        // New categories can be added only while there are fewer than 12.
        if (form.categories.size < 12) {
            PoolButton("+ Раздел", { form = form.copy(categories = form.categories + ChecklistCategoryForm()) },
                variant = PoolButtonVariant.Secondary, enabled = !busy, fullWidth = true,
                modifier = Modifier.padding(top = 6.dp))
        }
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
    // The State object is kept, not just its value, so poolRulesContent can write the draft back.
    val formState = rememberDraft(PoolRulesForm.serializer(), saved) { rulesForm(saved) }
    val form by formState
    // This uses the same rulesForm mapping as the initial draft, so an untouched page compares
    // equal.
    val dirty = form != rulesForm(saved)
    val busy = state.saving
    val spot = rememberSaveSpot()
    // Rules whose body is empty after trimming are dropped, even if their mute text is not.
    val save: () -> Unit = {
        vm.setActionError(null)
        vm.saveRules(
            items = form.items.map { r ->
                PoolRuleDto(
                    body = r.body.trim(),
                    mute = r.mute.trim(),
                )
            }.filter { it.body.isNotEmpty() },
            media = form.media,
        ) { onClose() }
    }
    SettingsPageColumn(SettingsPage.Rules.title, updatedNote(loaded.updated["pool_rules"]), dirty || state.uploading, onClose) {
        SettingsNote(
            "Пустые строки правил не сохраняются. У каждого правила — свой скриншот " +
                "и что находить в тихом режиме. Чат бассейна редактируется только в Telegram.",
        )
        poolRulesContent(form = form, formState = formState, state = state, vm = vm, busy = busy, spot = spot, dirty = dirty, save = save)
    }
}
