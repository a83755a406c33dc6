package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolAmber
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRed
import ru.pelvovan.app.core.design.phoneDigits

/**
 * The edit-athlete dialog with a single combined name field.
 *
 * The field takes "Фамилия Имя Отчество" as one string; on save it is
 * split on whitespace and carried as three values: the first word is the last
 * name, the second the first name, and any remaining words the middle name
 * (so a 4-part name keeps its extra parts in the middle-name field).
 * Defaults pre-fill with the current name/year.
 */
@Composable
private fun EditAthleteDialog(
    name: String,
    birthYear: Int?,
    onSave: (last: String, first: String, middle: String, birthYear: Int?) -> Unit,
    onClose: () -> Unit,
) {
    // remember has no keys, so later changes to name or birthYear do not reset what the user is
    // editing.
    var fio by remember { mutableStateOf(name) }
    var year by remember { mutableStateOf(birthYear?.toString().orEmpty()) }
    // The filter drops the single empty string that splitting a blank field yields, so an empty
    // field gives no parts. "Иванов Иван Петрович" gives three parts.
    val parts = fio.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    // A blank year is allowed and saved as null; any other value must fall in 1920..2100.
    val yearOk = year.isBlank() || year.toIntOrNull()?.let { it in 1920..2100 } == true
    PoolDialog(
        title = "Карточка ребёнка", onClose = onClose,
        buttons = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                "Сохранить",
                {
                    // parts is recomputed on every recomposition, so the click uses the text
                    // currently in the field.
                    onSave(
                        parts.getOrElse(0) { "" }, // last name — first word
                        parts.getOrElse(1) { "" }, // first name — second word
                        parts.drop(2).joinToString(" "), // middle name — any remaining words
                        year.toIntOrNull(),
                    )
                },
                enabled = parts.size >= 2 && yearOk,
            )
        },
    ) {
        PoolField(fio, { fio = it }, "Фамилия, имя, отчество")
        Spacer(Modifier.height(12.dp))
        // Keeping only digits, at most four, means toIntOrNull never overflows and yields null
        // only when the field is empty.
        PoolField(
            year, { year = it.filter(Char::isDigit).take(4) }, "Год рождения",
            keyboardType = KeyboardType.Number,
        )
    }
}

/**
 * Sets the phone number an athlete signs in with (the login identity, distinct from
 * the parent contacts). Saving is disabled while the typed number is the same as the
 * current one on file (so re-saving the same number does nothing) and, while a save
 * is in flight, `busy` gates the field and buttons and the dismiss so nothing fires twice.
 */
@Composable
fun LoginPhoneDialog(
    who: String,
    current: String,
    family: Boolean,
    busy: Boolean,
    error: String?,
    onSave: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Starts empty rather than pre-filled, so Save stays disabled until a number is typed.
    var digits by remember { mutableStateOf("") }
    // Same number on file as what the user typed → nothing to save.
    val same = digits.isNotEmpty() && digits == phoneDigits(current)
    // While busy, outside dismissal is ignored so the dialog cannot close mid-save.
    PoolDialog(title = "Номер для входа: $who", onClose = { if (!busy) onClose() }, buttons = {
        PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
        PoolButton("Сохранить", { onSave(digits) }, enabled = phoneOk(digits) && !same, busy = busy)
    }) {
        Text(
            if (family) {
                "На идентификаторе родителя уже есть номер для входа — " +
                    "введите его, иначе родитель останется без входа.\n" +
                    "Этот номер сообщается родителю для входа."
            } else {
                "Номера для входа ещё нет. Введите номер любого из ребят " +
                    "и сохраните — в резервном идентификаторе семьи появится " +
                    "запасной вход. Этот номер сообщается ребёнку для входа."
            },
            color = PoolAmber, fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        PhoneField(digits, { digits = it }, enabled = !busy)
        // A null or empty error adds neither the text nor its spacing.
        if (!error.isNullOrEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                error, color = PoolRed, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 18.dp),
            )
        }
    }
}
