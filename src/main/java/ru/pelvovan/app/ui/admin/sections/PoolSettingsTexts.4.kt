package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.data.remote.PoolScheduleRow

/**
 * Indexed by day - 1, because row.days holds 1..7 with 1 as Monday.
 */
private val DAY_LABELS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

@Composable
private fun ScheduleRows(
  heading: String,
  rows: List<PoolScheduleRow>,
  enabled: Boolean,
  onRows: (List<PoolScheduleRow>) -> Unit,
) {
  SectionKicker(heading)
  if (rows.isEmpty()) {
    SettingsNote("Строк нет — все дни выходные.")
  }
  rows.forEachIndexed { i, row ->
    val problems = scheduleProblems(row)
    // Keyed on rows and i so the callback always copies the current list and replaces only row i;
    // a stale capture would overwrite edits to other rows.
    val update = remember(onRows, rows, i) { { next: PoolScheduleRow -> onRows(rows.toMutableList().also { it[i] = next }) } }
    RowTitle("Строка ${i + 1}")
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      (1..7).forEach { day ->
        val on = day in row.days
        // Tapping a day toggles it in the row's set, adding it if absent and removing it if
        // present.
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
    // Day problems get their own text here; from and to problems go to each field's error slot.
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
      // string is stored as given.
      PoolField(
        value = row.from.filter { it.isDigit() },
        onValueChange = remember(update, row) { ->
          { given: String -> update(row.copy(from = given)) }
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
          { given: String -> update(row.copy(to = given)) }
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
    // Move and remove pass a fresh copy through onRows; rows is never changed in place.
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
  // Adding stops at ten rows; a new row defaults to days 1–5, 09:00–20:00.
  if (rows.size < 10) {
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
