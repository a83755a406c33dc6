package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.foldYo
import ru.pelvovan.app.data.remote.MoneyRow

// Dialog that lists rows, filters them by a search query and confirms the chosen row.
@Composable
private fun ChildPickerDialog(
    title: String,
    note: String,
    action: String,
    rows: List<MoneyRow>,
    onPick: (MoneyRow) -> Unit,
    onClose: () -> Unit,
    guessId: String? = null,
) {
    var query by remember { mutableStateOf("") }
    // A selection survives query changes, so the confirmed row may be one the current filter
    // hides.
    var chosen by remember { mutableStateOf<MoneyRow?>(null) }
    val found = rows.filter { it.found(query) }
    // Normalized athlete name: trimmed, inner whitespace collapsed, "ё" folded.
    val nameKey = remember {
        { r: MoneyRow -> foldYo(r.athleteName.trim().replace(Regex("\\s+"), " ")) }
    }
    // Matched against all rows, not just the filtered ones. Empty while nothing is chosen.
    val namesakes = chosen?.let { c -> rows.filter { nameKey(it) == nameKey(c) } } ?: emptyList()
    PoolDialog(
        title,
        onClose,
        {
            PoolButton("\u041e\u0442\u043c\u0435\u043d\u0430", onClose, PoolButtonVariant.Secondary)
            PoolButton(
                action,
                remember(onPick) { { chosen?.let { onPick(it) } } },
                enabled = chosen != null,
            )
        },
    ) {
        Text(note)
        OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true)
        found.forEach { row ->
            val selected = if (chosen != null) chosen == row else row.id == guessId
            Text(
                row.athleteName,
                Modifier.fillMaxWidth().clickable { chosen = row },
                fontWeight = if (selected) FontWeight.Bold else null,
            )
        }
        // The chosen row counts toward the namesakes, so the warning needs at least one other row
        // with the same name.
        if (namesakes.size > 1) {
            Text("Есть несколько учеников с таким именем — проверьте выбор.")
        }
    }
}
