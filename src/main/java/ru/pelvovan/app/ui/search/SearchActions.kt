/*
 * Connects the account actions chosen on search cards to dialogs. A composable builds a view model
 * over the pool's api, and the host collects that model's state. The current target picks either a
 * phone-change dialog or a password-reset flow, while a reported phone change is passed to
 * callbacks and then consumed. The reset flow first shows a confirmation, then a dialog with the
 * temporary password once the state holds one. Every close goes through the view model's close,
 * which the host also calls for any action it does not handle.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.ui.admin.LoginPhoneDialog
import ru.pelvovan.app.ui.admin.TempPasswordDialog

/** Действия поиска, относящиеся к учётной записи человека. */
val ACCOUNT_ACTIONS = setOf("password_reset", "phone_change")

/** ViewModel действий с карточками поиска. */
@Composable
fun searchActions(): SearchActionsViewModel {
    val pool = LocalPool.current
    // The factory captures the pool from the composition local, and viewModel reuses an existing
    // instance for the owner, so the factory only runs when none exists yet.
    val factory = viewModelFactory { initializer { SearchActionsViewModel(pool.api) } }
    return viewModel(factory = factory)
}

/**
 * Хост действий поиска: по выбранной цели показывает диалог сброса пароля или смены телефона.
 * Цель без поддержанного действия сразу закрывается. Успешная смена телефона отдаётся в [toast]
 * и [onPhoneChanged]; [onReset] вызывается после закрытия окна с временным паролем.
 */
@Composable
fun SearchActionHost(
    actions: SearchActionsViewModel,
    toast: (String) -> Unit,
    onPhoneChanged: (String) -> Unit = {},
    onReset: () -> Unit = {},
) {
    val state by actions.state.collectAsStateWithLifecycle()
    // Keyed on state.changed, so the effect reruns only when a different result arrives. Consuming
    // the result afterwards keeps it from being toasted again if the host leaves and re-enters
    // composition while the value is still in state.
    LaunchedEffect(state.changed) {
        state.changed?.let { changed ->
            toast(changed.message)
            onPhoneChanged(changed.phone)
            actions.consumeChanged()
        }
    }
    // With no target, nothing is drawn and the branches below are skipped.
    val target = state.target ?: return
    // A null or blank name falls back to the generic phrase, so a name of "  " yields "этот
    // человек".
    val who = target.name?.ifBlank { null } ?: "этот человек"
    // Any other action string falls to the else branch, which closes the target once through an
    // effect keyed on that target.
    when (target.action) {
        "phone_change" -> {
            // The prefill is set only when phoneDigits yields exactly 10 digits, and a leading 7
            // is added. For example "9001112233" becomes "79001112233"; any other length gives an
            // empty string.
            val digits = phoneDigits(state.phone).takeIf { it.length == 10 }?.let { "7$it" }.orEmpty()
            LoginPhoneDialog(
                who = who,
                current = digits,
                family = false,
                busy = state.busy,
                error = state.error,
                onSave = actions::changePhone,
                onClose = actions::close,
            )
        }
        "password_reset" -> {
            val temp = state.temp
            // Once the state holds a temp result, the password dialog replaces the confirmation.
            if (temp != null) {
                // Имя и телефон берём из ответа сервера, а если их нет — из карточки и состояния.
                val name = temp.user?.name?.ifBlank { null } ?: target.name?.ifBlank { null }
                val phone = (temp.user?.phone ?: state.phone).ifBlank { null }
                // Only the parts that are present are joined: name and phone give "name, formatted
                // phone", and with neither, whose is an empty string.
                val whose = listOfNotNull(name, phone?.let(::formatPhone)).joinToString(", ")
                // onReset runs only when this password dialog is closed, after actions.close, not
                // at the moment the reset returns.
                TempPasswordDialog(
                    whose = whose,
                    password = temp.password,
                    onClose = {
                        actions.close()
                        onReset()
                    },
                )
            } else {
                ResetPasswordDialog(
                    who = who,
                    staff = target.kind == "staff",
                    busy = state.busy,
                    error = state.error,
                    onReset = actions::reset,
                    onClose = actions::close,
                )
            }
        }
        else -> LaunchedEffect(target) { actions.close() }
    }
}

/** Подтверждение сброса пароля из карточки поиска. */
@Composable
private fun ResetPasswordDialog(
    who: String,
    staff: Boolean,
    busy: Boolean,
    error: String?,
    onReset: () -> Unit,
    onClose: () -> Unit,
) {
    // Outside dismissal is ignored and both buttons are disabled while busy, so the dialog stays
    // up until the request settles.
    PoolDialog(
        title = "Сбросить пароль: $who",
        onDismiss = { if (!busy) onClose() },
        actions = {
            PoolButton(label = "Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            PoolButton(label = "Сбросить пароль", onClick = onReset, destructive = true, enabled = !busy)
        },
    ) {
        // The staff wording is chosen when the host saw target.kind equal to "staff".
        Text(
            text = if (staff) {
                "Это учётная запись сотрудника: сбрасывается его пароль для кабинета и приложения."
            } else {
                "Кабинет и приложение открывает этим паролем $who. У других взрослых семьи свои пароли, их это не тронет."
            },
            color = ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Человек выйдет из кабинета и из приложения на всех устройствах, а старый пароль " +
                "работать перестанет. Сразу после сброса появится временный пароль — продиктуйте его " +
                "по телефону. Показан он будет один раз.",
            color = neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        // The spacer and error text appear only for a non-blank error.
        error?.ifBlank { null }?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
    }
}
