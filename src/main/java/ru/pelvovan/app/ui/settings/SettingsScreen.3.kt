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
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.AccountDeletionView

@Composable
private fun AccountDeleteDialog(
    view: AccountDeletionView,
    busy: Boolean,
    error: String?,
    onDelete: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Held with remember, so the typed password starts empty again whenever the dialog leaves
    // composition.
    var password by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    PoolDialog(
        title = if (view.canDelete) "Удалить аккаунт?" else "Удалить аккаунт",
        onDismiss = { if (!busy) onClose() },
        actions = {
            PoolButton(
                label = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
                enabled = !busy,
            )
            if (view.canDelete) {
                PoolButton(
                    label = "Удалить аккаунт",
                    onClick = { onDelete(password) },
                    destructive = true,
                    enabled = password.isNotEmpty() && !busy,
                )
            }
        },
    ) {
        if (!view.canDelete) {
            Text(
                text = view.refusal ?: "Эту учётную запись удаляет клуб.",
                color = ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            // Ending the content lambda here leaves only the refusal text, so no password field is
            // shown, and with canDelete false Cancel is the only action.
            return@PoolDialog
        }
        // The first warning is drawn in ink and the rest in neutral700, with the 8dp gap only
        // between items.
        view.warnings.forEachIndexed { index, warning ->
            if (index > 0) Spacer(Modifier.height(8.dp))
            Text(
                text = warning,
                color = if (index == 0) ink else neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        PoolField(
            value = password,
            onValueChange = { password = it },
            label = "Пароль",
            keyboardType = KeyboardType.Password,
            trailingIcon = {
                PoolButton(
                    label = if (visible) "Скрыть" else "Показать",
                    onClick = { visible = !visible },
                    variant = PoolButtonVariant.Ghost,
                    compact = true,
                )
            },
            hint = "Спрашиваем, чтобы аккаунт не удалили с вашего незакрытого телефона",
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        )
        // A null or blank error shows nothing.
        error?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = magenta700, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
}
