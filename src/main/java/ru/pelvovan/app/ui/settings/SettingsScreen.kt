package ru.pelvovan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.BuildSettings
import ru.pelvovan.app.core.design.AvatarInitial
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding

/**
 * Профиль (имя, фамилия, роль, телефон, почта), смена пароля, переключатель ролей,
 * удаление и выход из учётной записи.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onRoleSwitched: () -> Unit,
    onLoggedOut: () -> Unit,
    onBack: (() -> Unit)? = null,
    onPasswordSet: () -> Unit = {},
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var changing by remember { mutableStateOf(false) }
    var editingProfile by remember { mutableStateOf(false) }
    /** Спросить, прежде чем выйти. */
    var confirmLogout by remember { mutableStateOf(false) }


    // Keyed on Unit, so this runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    // Пароль сменён: закрываем диалог и сообщаем наверх.
    LaunchedEffect(state.passwordChanged) {
        // The effect also re-runs when the flag drops back to false, so it acts only on true.
        // passwordChangeShown clears the flag so the same change is not handled twice. The dialog
        // closes and onPasswordSet fires before that acknowledgement.
        if (state.passwordChanged) {
            changing = false
            onPasswordSet()
            viewModel.passwordChangeShown()
        }
    }


    // Профиль сохранён: закрываем диалог правки.
    LaunchedEffect(state.profileSaved) {
        // Same pattern as the password flag. Acting only on true and then calling
        // profileSavedShown keeps one save from closing the editor again later.
        if (state.profileSaved) {
            editingProfile = false
            viewModel.profileSavedShown()
        }
    }

    if (editingProfile) {
        val me = state.me
        // Null profile fields become empty strings. The phone is passed as phoneDigits of the
        // stored value, not as the formatted number.
        ProfileDialog(
            busy = state.busy,
            lastName = me?.lastName.orEmpty(),
            firstName = me?.firstName.orEmpty(),
            email = me?.email.orEmpty(),
            phone = phoneDigits(me?.phone.orEmpty()),
            error = state.profileError,
            onSave = { last, first, email, phone, current ->
                viewModel.saveProfile(last, first, email, phone, current)
            },
            onClose = { closeProfileEditor(viewModel, { editingProfile = it }) },
        )
    }

    if (changing) {
        PasswordDialog(
            state.busy,
            4,
            state.passwordError,
            { current, next -> viewModel.changePassword(current, next) },
            { closePasswordDialog(viewModel, { changing = it }) },
        )
    }

    // Учётку удалили: объясняем и отпускаем на вход.
    val gone = state.deletedAt
    // A blank deletedAt still shows the dialog, and the text falls back to "within 30 days"
    // instead of a date. Both dismissing and the button call finishDeletion, so leaving this
    // dialog always ends in onLoggedOut.
    if (gone != null) {
        PoolDialog(
            title = "Аккаунт удалён",
            onDismiss = { viewModel.finishDeletion(onLoggedOut) },
            actions = {
                PoolButton("Понятно", { viewModel.finishDeletion(onLoggedOut) })
            },
            content = {
                val period = if (gone.isBlank()) " в течение 30 дней" else " до ${formatDate(gone)}"
                Text(
                    "Вход закрыт. Данные удалим$period; останется то, что клуб обязан хранить по " +
                        "закону — оплаты в бухгалтерских документах, переписка с администратором и " +
                        "журнал действий.\n\nУдалили случайно — позвоните в бассейн, пока данные не стёрты.",
                    color = Neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            },
        )
    }

    // Удаление аккаунта подтверждается паролем.
    val deletion = state.deletion
    // The dialog stays while state.deletion is non-null. Closing goes through closeDeletion rather
    // than local state.
    if (deletion != null) {
        AccountDeleteDialog(
            deletion = deletion,
            busy = state.busy,
            error = state.deleteError,
            onDelete = { viewModel.deleteAccount(it) },
            onClose = { viewModel.closeDeletion() },
        )
    }

    if (confirmLogout) {
        PoolDialog(
            title = "Выйти из приложения?",
            onDismiss = { confirmLogout = false },
            actions = { logoutConfirmButton(viewModel, onLoggedOut, { confirmLogout = it }) },
            content = {
                Text(
                    "Придётся войти заново по номеру и паролю.",
                    color = Ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                // Неотправленные отметки: выход их сотрёт.
                val waiting by viewModel.pendingMarks.collectAsStateWithLifecycle()
                if (waiting > 0) {
                    // This part renders only while at least one mark is pending. A count of zero
                    // shows just the re-login notice.
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "${waiting.plural("отметка не ушла", "отметки не ушли", "отметок не ушло")} " +
                            "на сервер — связи нет, и выход их сотрёт. Дождитесь интернета: с " +
                            "открытым приложением они уйдут сами.",
                        color = Magenta700,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                }
            },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Профиль", onBack = onBack)
        }

        when {
            // Branch order matters. While loading, the spinner replaces the profile even if one is
            // already loaded. A missing profile shows the error with a retry, and a blank error
            // message falls back to the generic hint.
            state.loading -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp),
                contentAlignment = Alignment.TopStart,
            ) { Loading() }

            state.me == null -> ErrorState(
                title = "Профиль не загрузился",
                detail = state.error?.takeIf { it.isNotBlank() } ?: "Проверьте связь с бассейном",
                onRetry = viewModel::refresh,
            )

            else -> {
                // The previous branch covers a null me.
                val me = state.me!!
                // Профиль одной строкой: аватар, имя, телефон и роли, рядом кнопка «Изменить».
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = poolScreenPadding, top = 6.dp, end = 12.dp, bottom = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AvatarInitial(me.fullName, 52.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            me.fullName,
                            color = Ink,
                            fontSize = 17.sp,
                            lineHeight = 21.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Телефон и роли одной строкой через «·».
                        val roleLine = me.roles
                            .map { roleTitle(it).lowercase() }
                            .distinct()
                            .joinToString(" · ")
                        // Blank parts are dropped so no stray "·" appears. With an empty phone
                        // only the role titles remain. Roles are lowercased and deduplicated
                        // first, so two roles with the same title show once.
                        val line = listOf(formatPhone(me.phone), roleLine)
                            .filter { it.isNotBlank() }
                            .joinToString(" · ")
                        Text(
                            line,
                            color = Neutral700,
                            fontSize = 13.5.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    // Both this button and the email row open the same profile dialog.
                    PoolButton("Изменить", { editingProfile = true }, PoolButtonVariant.Ghost, compact = true)
                }

                // Переключатель роли — только при нескольких ролях. Активная admin подсвечивает
                // «owner», если такая роль есть. После переключения вызывается onRoleSwitched.
                val roles = switchableRoles(me.roles)
                // The switcher and its hint appear only with two or more switchable roles. A
                // single role shows nothing here.
                if (roles.size > 1) {
                    // An active "admin" is shown as "owner" when owner is switchable. Because taps
                    // on the active option are ignored, tapping "owner" in that case does nothing.
                    val active = if (me.role == "admin" && "owner" in roles) "owner" else me.role
                    Column(modifier = poolBlock(Modifier.fillMaxWidth())) {
                        Text(
                            "Роль",
                            color = Neutral700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        // Рядами по два.
                        roles.chunked(2).forEachIndexed { index, row ->
                            if (index > 0) Spacer(Modifier.height(6.dp))
                            PoolSegment(
                                options = row,
                                selected = active,
                                label = { roleTitle(it) },
                                onSelect = { role ->
                                    if (role != active) {
                                        // onRoleSwitched is handed to the view model, so it
                                        // decides when to call it.
                                        viewModel.switchRole(role, onRoleSwitched)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                true,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Сейчас вы ${roleTitle(active).lowercase()}. Нажмите другую роль — " +
                                "экраны переключатся сразу и на всех ваших устройствах.",
                            color = Neutral700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                    }
                }

                EmailRow(email = me.email, onEdit = { editingProfile = true })

                FieldRow("Пароль") {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Пароль по умолчанию — предупреждаем прямо.
                        if (me.passwordIsDefault) {
                            Text(
                                "стоит выданный по умолчанию",
                                color = Magenta700,
                                fontSize = 13.5.sp,
                                fontStyle = FontStyle.Italic,
                                lineHeight = 18.sp,
                            )
                        }
                        PoolButton("Сменить", { changing = true }, PoolButtonVariant.Secondary, compact = true)
                    }
                }

                // Выход и удаление — внизу экрана.
                Column(
                    modifier = Modifier.padding(
                        start = poolScreenPadding,
                        top = 20.dp,
                        end = poolScreenPadding,
                        bottom = 24.dp,
                    ),
                ) {
                    PoolButton(
                        "Выйти из приложения",
                        { confirmLogout = true },
                        PoolButtonVariant.Secondary,
                        fullWidth = true,
                    )
                    // Удаление — только клиентам.
                    if (me.role == "client") {
                        Spacer(Modifier.height(10.dp))
                        PoolButton(
                            "Удалить аккаунт",
                            { viewModel.openDeletion() },
                            PoolButtonVariant.Ghost,
                            fullWidth = true,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "Приложение «Бриз», версия ${BuildSettings.appVersion}",
                        color = Neutral700,
                        fontSize = 12.5.sp,
                        lineHeight = 17.sp,
                    )
                }
            }
        }
    }
}

/** Кнопка «Выйти» в диалоге подтверждения. */
@Composable
private fun logoutConfirmButton(
    viewModel: SettingsViewModel,
    onLoggedOut: () -> Unit,
    confirmLogout: (Boolean) -> Unit,
) {
    // This collects pendingMarks separately from the dialog text, so the button style follows the
    // same count on its own.
    val waiting by viewModel.pendingMarks.collectAsStateWithLifecycle()
    // With unsent marks the exit button is demoted to Secondary, so the warning above stands out.
    // The tap starts logout and then closes the confirmation.
    PoolButton(
        "Выйти",
        { viewModel.logout(onLoggedOut); confirmLogout(false) },
        if (waiting > 0) PoolButtonVariant.Secondary else PoolButtonVariant.Primary,
    )
}
