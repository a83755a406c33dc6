package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolScreenPadding

@Composable
private fun LazyItemScope.DocFieldItem(
    field: DocField,
    values: Map<String, String>,
    readOnly: Boolean,
    model: DocumentsViewModel,
) {
    Column(
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 7.dp),
    ) {
        // Keyed on model and field so the edit lambda keeps its identity across recompositions; an
        // absent value shows as an empty string.
        DocFieldRow(field, values[field.key].orEmpty(), readOnly, remember(model, field) { { model.edit(field.key, it) } })
    }
}

// ── сохранение ─────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.SaveItem(model: DocumentsViewModel, missing: Int, missingTitles: List<String>, state: State<DocumentsState>) {
    Column(
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 10.dp),
    ) {
        // Disabled while saving, so repeated taps cannot start a second save.
        PoolButton(
            text = if (state.value.saving) "Сохраняю…" else "Сохранить анкету",
            onClick = model::save,
            enabled = !state.value.saving,
            fullWidth = true,
        )
        // The hint appears only when fields are missing; the count and the listed titles come in
        // as separate arguments.
        if (missing > 0) {
            Text(
                text = "Для договора не хватает ${plural(missing, "поля", "полей", "полей")}: ${missingTitles.joinToString(", ")}.",
                modifier = Modifier.padding(top = 8.dp),
                color = neutral700, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
}
