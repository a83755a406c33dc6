package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.data.remote.Athlete

// Dialog that asks for the second guardian's full name and phone and requests an invite link.
@Composable
fun InviteGuardianDialog(
    athlete: Athlete,
    busy: Boolean,
    onSend: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    // Field state lives only while this dialog is composed, so reopening it starts empty.
    var fio by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // The send button stays off until the name has non-blank text, phoneComplete accepts the phone
    // and no request is running. onSend gets the trimmed name and the phone as typed.
    PoolDialog("Пригласить второго родителя", onDismiss = onClose, actions = {
        PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
        PoolButton(
            if (busy) "Получаю…" else "Получить ссылку",
            { onSend(fio.trim(), phone) },
            enabled = fio.isNotBlank() && phoneComplete(phone) && !busy,
        )
    }) {
        DialogText(
            "Бассейн выдаст ссылку на 7 дней — перешлите её в мессенджере. По ней второй " +
                "родитель придумает свой пароль и будет видеть ${nameAccusative(athlete.firstName)} " +
                "в кабинете и в приложении.",
            neutral700,
        )
        Spacer(Modifier.height(12.dp))
        // Inputs are locked while busy, so the name and phone cannot change while a request for
        // them is running.
        PoolField(
            fio, { fio = it }, "ФИО второго родителя", placeholder = "Фамилия Имя Отчество",
            enabled = !busy,
        )
        Spacer(Modifier.height(10.dp))
        PhoneField(
            phone, { phone = it }, label = "Его телефон",
            hint = "Ссылка сработает только для этого номера", enabled = !busy,
        )
    }
}
