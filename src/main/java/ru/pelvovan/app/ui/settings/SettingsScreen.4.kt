package ru.pelvovan.app.ui.settings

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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField

// Password change dialog: asks for the current password and a new one of at least [min] characters.
@Composable
private fun PasswordDialog(
    busy: Boolean,
    min: Int,
    error: String?,
    onSave: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    // Field values live only while the dialog stays composed and restart empty when it reopens.
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    // This one flag controls both fields, though the toggle sits only on the new-password field.
    var visible by remember { mutableStateOf(false) }
    // The length error appears only once typing starts: an empty new password shows just the hint,
    // never the red supporting text.
    val tooShort = next.length > 0 && next.length < min
    // Save needs a non-empty current password and a new one of at least min characters; with min
    // 8, a 7-character entry keeps it disabled.
    val canSave = current.length > 0 && next.length >= min && !busy
    // Only 4 and 8 are spelled out as words; any other minimum falls back to digits, so 6 gives
    // "Не короче 6 символов".
    val note = "Не короче ${when (min) { 4 -> "четырёх"; 8 -> "восьми"; else -> "$min" }} символов"
    PoolDialog(
        title = "Сменить пароль",
        // The dialog cannot be dismissed while a request is in flight.
        onDismiss = { if (!busy) onClose() },
        confirm = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
                enabled = !busy,
            )
            PoolButton(
                text = "Сохранить",
                onClick = { onSave(current, next) },
                enabled = canSave,
            )
        },
    ) {
        Text(
            text = "Прежний пароль спрашиваем даже у вошедшего: телефон на бортике не должен отдавать кабинет навсегда. Остальные сессии закроются.",
            color = Ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        PoolField(
            value = current,
            onValueChange = { current = it },
            label = "Прежний пароль",
            keyboard = KeyboardType.Password,
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        )
        Spacer(Modifier.height(10.dp))
        PoolField(
            value = next,
            onValueChange = { next = it },
            label = "Новый пароль",
            keyboard = KeyboardType.Password,
            trailingIcon = {
                PoolButton(
                    text = if (visible) "Скрыть" else "Показать",
                    onClick = { visible = !visible },
                    variant = PoolButtonVariant.Ghost,
                    accent = true,
                )
            },
            hint = note,
            supporting = if (tooShort) note else null,
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        )
        // A blank or whitespace-only error counts as none, so no empty spacer and text are drawn.
        val failure: String? = if (error != null && !error.isBlank()) error else null
        if (failure != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = failure,
                color = Magenta700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
}
