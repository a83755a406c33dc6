/*
 * Builds a form for adding a staff member from a full name, a phone number and one or both roles.
 * These values live in local Compose state that is kept across recompositions. Each recomposition
 * re-derives the name parts, the role list, the button label and the enable flag from that state.
 * Pressing the add button passes the split name, the roles and the phone to the view model's
 * addStaff, then calls onBack.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.phoneComplete

@Composable
fun OwnerNewStaffScreen(viewModel: OwnerViewModel, presetRole: String = "coach", onBack: () -> Unit = {}) {
    var fio by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // The preset role only seeds the initial selection, because remember has no key. Any value
    // other than "coach" or "admin" starts with neither role selected, which leaves the button
    // disabled.
    var coach by remember { mutableStateOf(presetRole == "coach") }
    var admin by remember { mutableStateOf(presetRole == "admin") }

    // Surname, first name, then everything else as the patronymic
    val parts = fio.trim().split(" ").filter { it.isNotBlank() }
    // Roles are always listed coach first, then admin, whatever order they were ticked in. The
    // list is empty when neither is selected.
    val roles = listOfNotNull(
        "coach".takeIf { coach },
        "admin".takeIf { admin },
    )
    val roleText = when {
        coach && admin -> "тренер и администратор"
        coach -> "тренер"
        admin -> "администратор"
        else -> ""
    }
    // At least two name words are required, so parts.first() and parts[1] in the click handler
    // cannot fail. For example, "Ivanov Ivan" gives two parts and an empty patronymic, while a
    // single word keeps the button disabled.
    val canAdd = parts.size >= 2 && phoneComplete(phone) && roles.isNotEmpty()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader("Новый сотрудник", "войдёт по номеру телефона", onBack = onBack)

            Text("Сотрудник войдёт по номеру телефона с паролем по умолчанию. " +
                        "Тренер увидит свои группы, администратор — всех клиентов.",
                Modifier.padding(bottom = 14.dp), fontSize = 15.sp, lineHeight = 21.sp, color = neutral700)

            PoolField(fio, { fio = it }, "ФИО", "Фамилия Имя Отчество", Modifier.fillMaxWidth())
            Spacer(Modifier.height(14.dp))
            PhoneField(phone, { phone = it }, Modifier.fillMaxWidth())
            Spacer(Modifier.height(14.dp))
            Text("Роли", fontSize = 12.sp, lineHeight = 16.sp,
                color = ink.copy(alpha = 0.7f))
        }

        // Each click flips only this radio's own flag, so the two radios act as independent
        // toggles and both roles can be on at once.
        PoolRadio(
            coach, { coach = !coach },
            label = "Тренер",
            description = "ведомости, передачи, журнал",
        )
        PoolRadio(
            admin, { admin = !admin },
            label = "Администратор",
            description = "заявки, клиенты, оплата",
        )

        Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 14.dp)) {
            // When no role is selected, roleText is empty and the label falls back to the
            // placeholder phrase.
            PoolButton("Добавить · ${roleText.ifBlank { "роль не выбрана" }}", {
                // Words after the second are rejoined with single spaces, so "A B C D" sends the
                // patronymic "C D".
                viewModel.addStaff(roles, parts.first(), parts[1], parts.drop(2).joinToString(" "), phone)
                onBack()
            }, enabled = canAdd, fullWidth = true)
            Text("Пароль по умолчанию сообщит бассейн — попросите сменить его при первом входе.",
                Modifier.padding(top = 8.dp), fontSize = 13.sp, lineHeight = 18.sp, color = neutral700)
        }
        Spacer(Modifier.height(28.dp))
    }
}
