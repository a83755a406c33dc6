/*
 * Shows a modal form for editing a surname, given name, email and phone, keeping each edit in
 * local Compose state seeded from the passed-in values. Pressing save first checks a non-blank
 * email against the platform email pattern. If the check fails, the email field is flagged and
 * onSave is not called. When the phone differs from its original value, a current-password field
 * appears and its text becomes the fifth onSave argument; otherwise an empty string is sent. While
 * busy, both buttons are disabled and the save button shows a loading state, and any
 * caller-supplied error appears under the fields.
 */
package ru.pelvovan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolTextField

@Composable
private fun ProfileDialog(
    busy: Boolean,
    last: String,
    first: String,
    email: String,
    phone: String,
    error: String?,
    onSave: (String, String, String, String, String) -> Unit,
    onClose: () -> Unit
) {
    // remember has no keys, so these states are seeded only on first composition; later changes to
    // last, first, email or phone from the caller do not overwrite what the user typed.
    var lastName by remember { mutableStateOf(last) }
    var firstName by remember { mutableStateOf(first) }
    var mail by remember { mutableStateOf(email) }
    var newPhone by remember { mutableStateOf(phone) }
    // Keeps its text even if the phone is edited back to the original, but it is sent only while
    // phoneChanged is true.
    var current by remember { mutableStateOf("") }
    // Recomputed on every recomposition against the original phone parameter, so restoring the
    // exact original text hides the password row again.
    val phoneChanged = newPhone != phone
    // Set only by the save click and cleared by any edit of the email field.
    var mailWrong by remember { mutableStateOf(false) }

    PoolDialog(
        title = "Ваши данные",
        onDismiss = onClose,
        footer = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PoolButton(
                    label = "Отмена",
                    onClick = onClose,
                    variant = PoolButtonVariant.Tertiary,
                    enabled = !busy
                )
                // A blank email passes validation. The trimmed text is what gets matched, while
                // the untrimmed mail is what goes to onSave.
                PoolButton(
                    label = if (busy) "Сохраняем…" else "Сохранить",
                    onClick = {
                        mailWrong = mail.isNotBlank() &&
                            !android.util.Patterns.EMAIL_ADDRESS.matcher(
                                mail.trim(),
                            ).matches()
                        if (!mailWrong) {
                            onSave(
                                lastName,
                                firstName,
                                mail,
                                newPhone,
                                if (phoneChanged) {
                                    // For example, with original phone "1" edited to "2", the
                                    // typed password is sent; if the phone is unchanged, "" is
                                    // sent instead.
                                    current
                                } else {
                                    ""
                                },
                            )
                        }
                    },
                    loading = busy,
                    enabled = !busy
                )
            }
        }) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            FieldRow(label = "Фамилия") {
                PoolTextField(
                    value = lastName,
                    onValueChange = { lastName = it }
                )
            }
            FieldRow(label = "Имя") {
                PoolTextField(value = firstName, onValueChange = { firstName = it })
            }

            FieldRow(label = "Почта") {
                PoolTextField(
                    value = mail,
                    onValueChange = {
                        mail = it
                        mailWrong = false
                    },
                    placeholder = "name@example.com",
                    error = mailWrong,
                    keyboardType = KeyboardType.Email
                )
                // The hint sits below the email field inside the same FieldRow.
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Понадобится, чтобы восстановить пароль, если вы его забудете: ссылка придёт на эту почту",
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp
                )
            }
            FieldRow(label = "Телефон") {
                PoolTextField(
                    value = newPhone,
                    onValueChange = { newPhone = it },
                    keyboardType = KeyboardType.Phone
                )
            }
            // This row exists only while the phone differs, so the password can be entered only
            // for a phone change.
            if (phoneChanged) {
                FieldRow(label = "Текущий пароль") {
                    PoolTextField(
                        value = current,
                        onValueChange = { current = it },
                        password = true
                    )
                }
            }
            // A null error renders nothing; otherwise the message appears below all the fields.
            error?.let {
                Text(
                    text = it,
                    color = Magenta700,
                    fontStyle = FontStyle.Italic,
                    lineHeight = 19.sp
                )
            }
        }
    }
}
