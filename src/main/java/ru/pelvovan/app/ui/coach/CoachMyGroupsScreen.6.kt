package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember

// Asks whether a reminder of the given kind was already sent today to this member.
private fun isRemindedToday(remindedToday: (String, Any) -> Boolean, member: GroupMember, kind: String): Boolean = remindedToday(kind, member.id)

/**
 * Edits a group's capacity. onSave receives the new value only when it lies in 1..60.
 */
@Composable
fun CapacityDialog(
  group: Group,
  onSave: (Int) -> Unit,
  onClose: () -> Unit,
) {
  var value by remember { mutableStateOf(group.capacity.toString()) }
  val number = value.toIntOrNull()
  // A null number (empty or unparsable text) is never in range, so Save stays disabled; "0" and
  // "75" fail the same way.
  val valid = number in 1..60
  PoolDialog(
    "Наполняемость",
    onClose = onClose,
    actions = {
      PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
      PoolButton("Сохранить", { number?.let(onSave) }, enabled = valid)
    },
  ) {
    Text("${group.name} · записано ${group.enrolled}", color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
    Spacer(Modifier.height(12.dp))
    // Input keeps digits only and at most two of them, so "1a23" becomes "12". An empty field
    // shows no error, though Save stays disabled.
    PoolField(
      value,
      { value = it.filter(Char::isDigit).take(2) },
      label = "Сколько детей помещается",
      keyboardType = KeyboardType.Number,
      error = if (value.isNotEmpty() && !valid) "От 1 до 60" else null,
    )
    Spacer(Modifier.height(8.dp))
    Text(
      "Новое число сразу действует на все будущие тренировки группы. Меньше записанных — никого не снимем, просто не будем брать новых.",
      color = neutral700,
      fontSize = 13.sp,
      lineHeight = 17.sp,
    )
  }
}
