package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneForServer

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
    // Holds only the ten digits after +7, so the field starts from the current number without its
    // country code. Not keyed on current, so a new current value while the dialog is open does not
    // reset the input.
    var rawD by remember { mutableStateOf(phoneForServer(current).removePrefix("+7").filter { it.isDigit() }.take(10)) }
    // Both sides go through phoneForServer, so a differently formatted copy of the current number
    // still counts as unchanged. This shows the hint and keeps "Сменить" disabled.
    val same = phoneForServer(rawD) == phoneForServer(current)
    PoolDialog(
        title = "Сменить номер входа",
        onDismiss = onClose,
        body = {
            // The body scrolls on its own so the buttons stay visible on small screens
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                Text(
                    buildList {
                        // A blank current number drops this sentence instead of showing an empty
                        // number.
                        if (current.isNotBlank()) add("Сейчас входит с номером ${formatPhone(current)}.")
                        add("После смены кабинет и приложение откроются только с новым номером, пароль прежний.")
                        if (family) add("Номер меняется у одного взрослого — у остальных взрослых семьи свои номера.")
                    }.joinToString(" "),
                    fontSize = 14.sp, lineHeight = 19.sp, color = ink,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Человек выйдет из кабинета и приложения на всех устройствах — скажите ему новый номер. " +
                        "Если номер держит пустая учётка (без детей, оплат и заявок), она закроется сама, и номер перейдёт сюда.",
                    fontSize = 13.5.sp, lineHeight = 18.sp, color = neutral700,
                )
                Spacer(Modifier.height(12.dp))
                // Saving also needs phoneComplete(rawD) and !busy; the server form of rawD is what
                // onSave receives.
                PhoneField(rawD, { rawD = it }, label = "Новый номер", hint = if (same) "Это и есть нынешний номер" else null, enabled = !busy)
                // A blank error string is treated as no error.
                if (!error.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
            }
        },
        buttons = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            PoolButton(
                "Сменить", { onSave(phoneForServer(rawD)) },
                enabled = !busy && phoneComplete(rawD) && !same,
            )
        },
    )
}
