package ru.pelvovan.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneForServer

/**
 * Save stays disabled while busy, when both name fields are blank, or when the phone changed but
 * the new number is incomplete or the current password is empty. The email is not part of this
 * check, so a bad address is reported only when Save is pressed.
 */
@Composable
private fun profileDialogButtons(
    onClose: () -> Unit,
    phoneChanged: Boolean,
    onSave: (lastName: String, firstName: String, email: String, newPhone: String?, currentPassword: String?) -> Unit,
    busy: Boolean,
    mail: MutableState<String>,
    mailWrong: MutableState<Boolean>,
    lastName: MutableState<String>,
    firstName: MutableState<String>,
    newPhone: MutableState<String>,
    current: MutableState<String>,
) {
    PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
    PoolButton("Сохранить", onClick = {
        // Форма почты проверяется до сохранения; при ошибке она
        // показывается рядом с полем.
        if (!emailLooksValid(mailOf(mail))) {
            // Nothing is saved. The field shows the error until the address is edited again, which
            // clears the flag.
            setMailWrong(mailWrong, true)
        } else if (phoneChanged) {
            // A phone change sends the number in server format together with the current password,
            // which the dialog requires before it enables this path.
            onSave(
                lastNameOf(lastName), firstNameOf(firstName), mailOf(mail),
                newPhoneOf(newPhone).phoneForServer(), currentOf(current),
            )
        } else {
            // With the phone unchanged, both phone and password go as null.
            onSave(lastNameOf(lastName), firstNameOf(firstName), mailOf(mail), null, null)
        }
    }, enabled = !busy &&
        (lastNameOf(lastName).isNotBlank() || firstNameOf(firstName).isNotBlank()) &&
        (!phoneChanged || (newPhoneOf(newPhone).phoneComplete() && currentOf(current).isNotEmpty())))
}

/**
 * With weight(fill = false) the column takes only the height it needs and shrinks inside the
 * dialog, so long content scrolls instead of growing past it.
 */
@Composable
private fun profileDialogContent(
    phoneChanged: Boolean,
    error: String?,
    lastName: MutableState<String>,
    firstName: MutableState<String>,
    mail: MutableState<String>,
    mailWrong: MutableState<Boolean>,
    newPhone: MutableState<String>,
    current: MutableState<String>,
    poolDialog: ColumnScope,
) {
    // Форма прокручивается внутри колонки диалога.
    Column(
        modifier = with(poolDialog) { Modifier.weight(1f, fill = false) }
            .verticalScroll(rememberScrollState()),
    ) {
        // ФИО.
        PoolField(lastNameOf(lastName), onValueChange = { setLastName(lastName, it) }, label = "Фамилия")
        Spacer(Modifier.height(10.dp))
        PoolField(firstNameOf(firstName), onValueChange = { setFirstName(firstName, it) }, label = "Имя")

        // Почта — то, куда придёт ссылка на сброс пароля.
        Spacer(Modifier.height(10.dp))
        PoolField(
            value = mailOf(mail),
            onValueChange = { setMail(mail, it); setMailWrong(mailWrong, false) },
            label = "Электронная почта",
            keyboardType = KeyboardType.Email,
            hint = "Понадобится, чтобы восстановить пароль, если вы его забудете: ссылка придёт на эту почту",
            error = if (mailWrongOf(mailWrong)) "Похоже, в адресе опечатка: нужен вид name@mail.ru" else null,
        )

        // Телефон — он же логин. При смене нужен текущий пароль.
        Spacer(Modifier.height(10.dp))
        PhoneField(
            value = newPhoneOf(newPhone),
            onValueChange = { setNewPhone(newPhone, it) },
            label = "Телефон — он же вход",
            warning = if (phoneChanged) "Номер для входа изменится; на других устройствах придётся войти заново." else null,
        )
        // The password field exists only while the phone differs, which matches the condition that
        // enables Save.
        if (phoneChanged) {
            Spacer(Modifier.height(10.dp))
            PoolField(
                value = currentOf(current), onValueChange = { setCurrent(current, it) },
                label = "Текущий пароль",
                keyboardType = KeyboardType.Password,
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
    }
}
