package ru.pelvovan.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.phoneComplete

/** Вход по телефону и паролю; [onSignedIn] получает признак пароля, выданного бассейном. */
@Composable
fun LoginScreen(viewModel: AuthViewModel, onSignedIn: (passwordIsDefault: Boolean) -> Unit) {
    val state by viewModel.state.collectAsState()
    val forgot by viewModel.forgot.collectAsState()
    var forgotOpen by remember { mutableStateOf(false) }
    // Проверка формы до запроса: неполный номер или пустой пароль на сервер не уходят.
    var checked by remember { mutableStateOf(false) }
    val phoneBad = checked && !phoneComplete(state.phone)
    val passwordBad = checked && state.password.isBlank()
    Column(
        Modifier.fillMaxSize().background(Paper).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Бриз", style = MaterialTheme.typography.displaySmall)
        Text("Вход по номеру телефона", style = MaterialTheme.typography.bodyLarge, color = Ink)
        PhoneField(
            state.phone, viewModel::onPhone, Modifier.fillMaxWidth(),
            supportingText = if (phoneBad) "Введите номер полностью" else null,
        )
        PoolField(
            value = state.password,
            onValueChange = viewModel::onPassword,
            label = "Пароль",
            modifier = Modifier.fillMaxWidth(),
            keyboardType = KeyboardType.Password,
            singleLine = true,
            supportingText = if (passwordBad) "Введите пароль" else null,
            visualTransformation = PasswordVisualTransformation(),
        )
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        PoolButton(
            label = if (state.loading) "Входим…" else "Войти",
            onClick = {
                checked = true
                if (phoneComplete(state.phone) && state.password.isNotBlank()) viewModel.login(onSignedIn)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
        )
        PoolButton(
            label = "Забыли пароль?",
            onClick = { forgotOpen = true; viewModel.openForgot() },
            variant = PoolButtonVariant.Ghost,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    if (forgotOpen) ForgotDialog(forgot, viewModel) { forgotOpen = false; viewModel.closeForgot() }
}

/** Восстановление пароля: телефон и почта, при несовпадении почты — паспорт и дата рождения. */
@Composable
private fun ForgotDialog(f: ForgotUi, viewModel: AuthViewModel, onClose: () -> Unit) {
    PoolDialog(
        title = "Восстановить пароль",
        onDismiss = onClose,
        footer = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PoolButton(label = "Закрыть", onClick = onClose, variant = PoolButtonVariant.Secondary)
                if (f.verify) PoolButton(label = "Назад", onClick = viewModel::forgotBack, variant = PoolButtonVariant.Secondary)
                PoolButton(label = "Отправить", onClick = viewModel::sendForgot, enabled = !f.sending)
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PhoneField(f.phone, viewModel::onForgotPhone, Modifier.fillMaxWidth())
            PoolField(
                value = f.email,
                onValueChange = viewModel::onForgotEmail,
                label = "Почта",
                modifier = Modifier.fillMaxWidth(),
                keyboardType = KeyboardType.Email,
                singleLine = true,
                supportingText = if (f.emailInvalid) "Проверьте адрес почты" else null,
            )
            f.emailError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (f.verify) {
                PoolField(
                    value = f.passport,
                    onValueChange = viewModel::onForgotPassport,
                    label = "Серия и номер паспорта",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardType = KeyboardType.Number,
                    singleLine = true,
                )
                PoolField(
                    value = f.birth,
                    onValueChange = viewModel::onForgotBirth,
                    label = "Дата рождения",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardType = KeyboardType.Number,
                    singleLine = true,
                    supportingText = if (f.birthInvalid) "Нет такой даты" else null,
                    visualTransformation = BirthMask,
                )
            }
            f.response?.let { Text(it.message, color = Ink) }
            f.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
