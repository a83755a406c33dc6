/*
 * Shows two dialogs for handing credentials to a parent. The first appears after a child is added
 * and shows the phone and password. The second appears after a reset and shows only a temporary
 * password. Each keeps a local copied flag that switches its copy button's label once the
 * clipboard is written. Both hand title, body and footer to PoolDialog. The first passes its close
 * callback straight through, while the second passes an empty lambda, so only its footer button
 * reaches the caller's onClose.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.poolCornerSmall

/**
 * Диалог показывает пару **номер** + **пароль** для входа родителя;
 * кнопка копирует их целиком одним текстом.
 */
@Composable
fun LoginPasswordDialog(
    login: LoginPassword,
    onClose: () -> Unit
) {
    // The phone is formatted once, and that string is used both in the card and in the copied
    // message, so the two always match.
    val phone = formatPhone(login.phone)
    val clipboard = LocalClipboardManager.current
    // Keyed on login, so the flag starts again at false when a different LoginPassword is shown,
    // and the button label returns to «Скопировать».
    var copied by remember(login) { mutableStateOf(false) }

    PoolDialog(
        title = "Пароль для входа",
        onClose = onClose,
        footer = {
            // Номер и пароль копируются вместе, одним сообщением.
            PoolButton(
                if (copied) "Скопировано" else "Скопировать",
                onClick = {
                    clipboard.setText(
                        AnnotatedString(
                            "Вход в приложение «Бассейн»: номер $phone, " +
                                "пароль ${login.password}. Поменять пароль " +
                                "можно в личном кабинете."
                        )
                    )
                    copied = true
                },
                variant = PoolButtonVariant.Ghost
            )
            PoolButton("Понятно", onClick = onClose)
        }
    ) {
        // A null or blank parentName gives an empty suffix, so the sentence ends "родителю:". For
        // example, parentName "Anna" gives " (Anna)", which sits just before the colon.
        val who = login.parentName?.takeIf { it.isNotBlank() }
            ?.let { " ($it)" } ?: ""
        Text(
            "${login.child} добавлен(а). Передайте родителю$who:",
            color = ink, fontSize = 14.sp, lineHeight = 19.sp
        )
        Spacer(Modifier.height(12.dp))
        // This card holds the label and value pairs. clip and border use the same
        // RoundedCornerShape, so the paper background stays inside the rounded border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(poolCornerSmall))
                .background(paper)
                .border(1.dp, divider, RoundedCornerShape(poolCornerSmall))
                .padding(14.dp)
        ) {
            Text(
                "номер",
                color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp
            )
            Text(
                phone,
                color = ink, fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace, lineHeight = 28.sp
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "пароль",
                color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp
            )
            // The monospace font and the 4.sp letter spacing keep each password character visually
            // separate. The password is also larger than the 22.sp phone above it.
            Text(
                login.password,
                color = ink, fontSize = 34.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace, letterSpacing = 4.sp,
                lineHeight = 40.sp
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Поменять пароль можно в личном кабинете.",
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp
        )
    }
}

/**
 * Временный пароль после сброса: копируется только сам пароль, а закрыть
 * диалог можно лишь кнопкой «Закрыть».
 */
@Composable
fun TempPasswordDialog(
    whose: String,
    password: String,
    onClose: () -> Unit
) {
    val clipboard = LocalClipboardManager.current
    // Keyed on password, so a new temporary password resets the button label to «Скопировать».
    var copied by remember(password) { mutableStateOf(false) }

    // The close action given to PoolDialog is an empty lambda, so whatever PoolDialog calls on its
    // own dismissal does nothing here. Only the «Закрыть» button calls the caller's onClose.
    PoolDialog(
        title = "Временный пароль готов",
        onClose = {},
        footer = {
            PoolButton(
                if (copied) "Скопировано" else "Скопировать",
                onClick = {
                    clipboard.setText(AnnotatedString(password))
                    copied = true
                },
                variant = PoolButtonVariant.Ghost
            )
            PoolButton("Закрыть", onClick = onClose)
        }
    ) {
        // A whose that is empty or only whitespace picks the generic instruction. Any other value
        // is placed into the sentence as given.
        val who = if (whose.isBlank()) {
            "Продиктуйте его по телефону тому, на кого записан кабинет."
        } else {
            "Чей пароль: $whose. Продиктуйте его по телефону."
        }
        Text(
            who,
            color = ink, fontSize = 14.sp, lineHeight = 19.sp
        )
        Spacer(Modifier.height(14.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Centred in a full-width Box. Unlike the login dialog's password, this one uses the
            // default font family, not monospace.
            Text(
                password,
                color = ink, fontSize = 34.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 4.sp, lineHeight = 38.sp
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "Пароль показан один раз — больше он нигде не хранится, и " +
                "подсмотреть его потом нельзя. Не успели записать — сбросьте " +
                "ещё раз.",
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "При входе кабинет сам попросит придумать свой пароль.",
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp
        )
    }
}
