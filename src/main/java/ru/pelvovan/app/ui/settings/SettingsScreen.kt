/*
 * Renders the profile and settings screen in Compose from SettingsViewModel's state flow, with
 * small pure helpers that title roles, order them for switching and check email format. The screen
 * keeps three local flags for the password, profile and logout dialogs, while the deletion dialogs
 * open when the view model fills state.deletion or state.eraseAt. One-shot flags from the view
 * model (passwordChanged, profileSaved) are handled in keyed effects that close the dialog and
 * then acknowledge the flag, so the next change fires again. The profile form keeps its fields in
 * MutableState holders that are handed to separate button and content composables, which read and
 * write them through tiny accessor functions.
 */
package ru.pelvovan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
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
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolTextField
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.AccountDeletionView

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
    // Each new SettingsState emitted by the view model recomposes the screen; collection pauses
    // while the lifecycle is below its active state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Shows the password dialog; held with remember, not saved state, so it resets if the
    // composition is recreated.
    var changing by remember { mutableStateOf(false) }
    var editingProfile by remember { mutableStateOf(false) }
    /** Спросить, прежде чем выйти. */
    var confirmLogout by remember { mutableStateOf(false) }


    // Keyed on Unit, so the profile is requested once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    // Пароль сменён: закрываем диалог и сообщаем наверх.
    LaunchedEffect(state.passwordChanged) {
        // The effect also runs when the flag drops back to false, and this check skips that run;
        // acknowledging last resets the flag so a later change can fire the effect again.
        if (state.passwordChanged) {
            changing = false
            onPasswordSet()
            viewModel.passwordChangeShown()
        }
    }


    // Профиль сохранён: закрываем диалог правки.
    LaunchedEffect(state.profileSaved) {
        // Same pattern as the password effect: close first, then acknowledge, otherwise the flag
        // would stay true and a second save would not re-trigger this keyed effect.
        if (state.profileSaved) {
            editingProfile = false
            viewModel.profileSavedShown()
        }
    }

    if (editingProfile) {
        // state.me can be null here, and every field then falls back to an empty string; the phone
        // passed in is the baseline ProfileDialog compares its field against to decide
        // phoneChanged.
        val me = state.me
        // ProfileDialog copies these values into remembered state once, so later updates to
        // state.me while it is open do not overwrite what the user has typed.
        ProfileDialog(
            busy = state.busy,
            lastName = me?.lastName.orEmpty(),
            firstName = me?.firstName.orEmpty(),
            email = me?.email.orEmpty(),
            phone = phoneDigits(me?.phone.orEmpty()),
            error = state.phoneError,
            onSave = { last, first, email, phone, current ->
                viewModel.saveProfile(last, first, email, phone, current)
            },
            onClose = { closeProfileEditor(viewModel, { editingProfile = it }) },
        )
    }

    // The 4 is the minimum new-password length; PasswordDialog turns it into the word used in its
    // hint.
    if (changing) {
        // Closing goes through closePasswordDialog, which also clears the view model's message.
        PasswordDialog(
            state.busy,
            4,
            state.passwordError,
            { current, next -> viewModel.changePassword(current, next) },
            { closePasswordDialog(viewModel, { changing = it }) },
        )
    }

    // Учётку удалили: объясняем и отпускаем на вход.
    val gone = state.eraseAt
    // A non-null eraseAt means the account is already deleted; a blank value yields the generic
    // thirty-day wording, otherwise the date is formatted into the text.
    if (gone != null) {
        // Both dismissing and the button call finishDeletion with onLoggedOut, so there is no way
        // back to the screen from this dialog.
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
    // The deletion dialog is shown exactly while state.deletion is non-null; closeDeletion is its
    // only close path from here.
    if (deletion != null) {
        AccountDeleteDialog(
            view = deletion,
            busy = state.busy,
            error = state.deleteError,
            onDelete = { viewModel.deleteAccount(it) },
            onClose = { viewModel.closeDeletion() },
        )
    }

    // Итог сохранения профиля или пароля; ошибка — только поверх загруженного профиля.
    PoolToastHost(state.message ?: state.error?.takeIf { state.me != null }, viewModel::clearMessage)

    // Confirmation before logout; the unsent-marks count is collected only inside this dialog, so
    // it is read while the dialog is visible.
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
                    // The warning appears only for a count above zero, and plural picks the phrase
                    // for that count.
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "${plural(waiting, "отметка не ушла", "отметки не ушли", "отметок не ушло")} " +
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

    // The whole screen scrolls as one column; only the header gets the horizontal screen padding
    // here, and the sections below pad themselves.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Профиль", onBack = onBack)
        }

        when {
            // Loading is checked first, so the spinner replaces everything even when an earlier
            // profile is still in state.
            state.loading -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp),
                contentAlignment = Alignment.TopStart,
            ) { Loading() }

            // No profile and not loading means the request failed; a blank error text falls back
            // to the connectivity hint, and retry calls refresh again.
            state.me == null -> ErrorState(
                title = "Профиль не загрузился",
                text = state.error?.takeIf { it.isNotBlank() } ?: "Проверьте связь с бассейном",
                onRetry = viewModel::refresh,
            )

            else -> {
                // state is a delegated value, so Kotlin cannot smart-cast state.me; the branch
                // above has already excluded null.
                val me = state.me!!
                // Профиль одной строкой: аватар, имя, телефон и роли, рядом кнопка «Изменить».
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = poolScreenPadding, top = 6.dp, end = 12.dp, bottom = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar initial is derived from the full name at 52 dp.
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
                        // Titles are lowercased and deduplicated because owner and admin share one
                        // title, so roles owner, admin and coach give "администратор · тренер";
                        // whichever of phone and role text is blank is dropped so no stray
                        // separator appears.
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
                    // Opens the same profile dialog as the email row's button.
                    PoolButton("Изменить", { editingProfile = true }, PoolButtonVariant.Ghost, compact = true)
                }

                // Переключатель роли — только при нескольких ролях. Активная admin подсвечивает
                // «owner», если такая роль есть. После переключения вызывается onRoleSwitched.
                val roles = switchableRoles(me.roles)
                // switchableRoles merges owner and admin into one entry, so a user with just those
                // two gets a one-item list and sees no switcher.
                if (roles.size > 1) {
                    // switchableRoles keeps only owner when both staff codes exist, so an active
                    // admin is mapped to owner to keep a segment selected; with roles admin, owner
                    // and coach the list is owner, coach and owner is highlighted.
                    val active = if (me.role == "admin" && "owner" in roles) "owner" else me.role
                    // Everything below shows only for two or more switchable roles.
                    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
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
                                        // Tapping the already active role does nothing; otherwise
                                        // the view model switches and is handed onRoleSwitched to
                                        // call afterwards.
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

                // Email is edited inside the profile dialog, so this row's button just opens it.
                EmailRow(email = me.email, onEdit = { editingProfile = true })

                // The warning and the button sit in a FlowRow, so on narrow screens the button
                // wraps under the italic text.
                FieldRow("Пароль") {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Пароль по умолчанию — предупреждаем прямо.
                        if (me.passwordIsDefault) {
                            // Shown only while the profile reports the password as still the
                            // default one.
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
                    // Logout never happens directly; this only opens the confirmation dialog.
                    PoolButton(
                        "Выйти из приложения",
                        { confirmLogout = true },
                        PoolButtonVariant.Secondary,
                        fullWidth = true,
                    )
                    // Удаление — только клиентам.
                    if (me.role == "client") {
                        Spacer(Modifier.height(10.dp))
                        // Offered only when the active role is client; the dialog appears once the
                        // view model sets state.deletion.
                        PoolButton(
                            "Удалить аккаунт",
                            { viewModel.openDeletion() },
                            PoolButtonVariant.Ghost,
                            fullWidth = true,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // The version string comes from BuildSettings at build time.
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
    // The button collects the unsent-marks count itself; with any pending, Exit is drawn as
    // Secondary instead of Primary so it stands out less than usual. The click starts logout with
    // the callback and then closes the dialog.
    val waiting by viewModel.pendingMarks.collectAsStateWithLifecycle()
    PoolButton(
        "Выйти",
        { viewModel.logout(onLoggedOut); confirmLogout(false) },
        if (waiting > 0) PoolButtonVariant.Secondary else PoolButtonVariant.Primary,
    )
}

/**
 * A null or whitespace-only email counts as missing: the row then shows italic "не указана" in
 * magenta and labels the button "Указать" instead of "Сменить"; both open the profile editor.
 */
@Composable
private fun EmailRow(email: String?, onEdit: () -> Unit) {
    val address = (email ?: "").trim()
    FieldRow(label = "Почта") {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (address.isNotEmpty()) {
                Text(text = address, color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            } else {
                Text(
                    text = "не указана",
                    color = Magenta700,
                    fontSize = 13.5.sp,
                    fontStyle = FontStyle.Italic,
                    lineHeight = 18.sp
                )
            }
            PoolButton(
                label = if (address.isEmpty()) "Указать" else "Сменить",
                onClick = onEdit,
                variant = PoolButtonVariant.Secondary,
                compact = true
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Понадобится, чтобы восстановить пароль, если вы его забудете: ссылка придёт на эту почту",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp
        )
    }
}

/**
 * Two modes on view.canDelete: with it, warnings, a password field and a destructive button;
 * without it, only the refusal text and Cancel. Dismissing outside is ignored while busy, and
 * Delete is enabled only for a non-empty password and no request in flight.
 */
@Composable
private fun AccountDeleteDialog(
    view: AccountDeletionView,
    busy: Boolean,
    error: String?,
    onDelete: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Password and visibility live in this dialog's composition, so they start empty each time the
    // dialog is opened anew.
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
        // The refusal text comes from the server view, with a fixed sentence when it is null.
        if (!view.canDelete) {
            Text(
                text = view.refusal ?: "Эту учётную запись удаляет клуб.",
                color = ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            // Ends the content lambda early, so no warnings or password field are drawn in refusal
            // mode.
            return@PoolDialog
        }
        // With three warnings, spacers go before the second and third; the first is drawn in the
        // darker ink colour, the rest in neutral.
        view.warnings.forEachIndexed { index, warning ->
            if (index > 0) Spacer(Modifier.height(8.dp))
            Text(
                text = warning,
                color = if (index == 0) ink else neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        // The eye button toggles between plain text and the password mask for this single field.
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
        // A null or blank error draws nothing, including its spacer.
        error?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = magenta700, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
}

// Password change dialog: asks for the current password and a new one of at least [min] characters.
@Composable
private fun PasswordDialog(
    busy: Boolean,
    min: Int,
    error: String?,
    onSave: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    // An empty new password is not flagged; with min 4, "abc" is too short and blocks saving while
    // "abcd" passes.
    val tooShort = next.length > 0 && next.length < min
    // Saving also needs a non-empty current password and no request in flight.
    val canSave = current.length > 0 && next.length >= min && !busy
    // Only 4 and 8 have word forms; any other minimum is written as digits, so 6 gives "Не короче
    // 6 символов". The same text serves as hint and as error.
    val note = "Не короче ${when (min) { 4 -> "четырёх"; 8 -> "восьми"; else -> "$min" }} символов"
    PoolDialog(
        title = "Сменить пароль",
        // The dialog cannot be dismissed while a request is in flight.
        onDismiss = { if (!busy) onClose() },
        confirm = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
                enabled = !busy,
            )
            PoolButton(
                text = "Сохранить",
                onClick = { onSave(current, next) },
                enabled = canSave,
            )
        },
    ) {
        // Explains why the current password is asked for and that other sessions will close.
        Text(
            text = "Прежний пароль спрашиваем даже у вошедшего: телефон на бортике не должен отдавать кабинет навсегда. Остальные сессии закроются.",
            color = Ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        // One visibility flag covers both fields, so the toggle on the new-password field also
        // reveals the current password.
        PoolField(
            value = current,
            onValueChange = { current = it },
            label = "Прежний пароль",
            keyboard = KeyboardType.Password,
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        )
        Spacer(Modifier.height(10.dp))
        PoolField(
            value = next,
            onValueChange = { next = it },
            label = "Новый пароль",
            keyboard = KeyboardType.Password,
            trailingIcon = {
                PoolButton(
                    text = if (visible) "Скрыть" else "Показать",
                    onClick = { visible = !visible },
                    variant = PoolButtonVariant.Ghost,
                    accent = true,
                )
            },
            hint = note,
            error = if (tooShort) note else null,
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        )
        // A blank error is treated like null, so no empty text line or spacer is drawn.
        val failure: String? = if (error != null && !error.isBlank()) error else null
        if (failure != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = failure,
                color = Magenta700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
}

/** Пояснение под полем резервной почты. */
const val RECOVERY_EMAIL_NOTE = "Понадобится, чтобы восстановить пароль, если вы его забудете: ссылка придёт на эту почту"

/** Человекочитаемое название роли по её коду; незнакомый код показывается как клиент. */
fun roleTitle(role: String): String = when (role) {
    "owner", "admin" -> "Администратор"
    "coach" -> "Тренер"
    "editor" -> "Редактор блога"
    "accountant" -> "Бухгалтерия"
    "support" -> "Техподдержка"
    else -> "Клиент"
}

/** Роли для переключения: сначала одна админская ("owner" важнее "admin"), затем все остальные
 *  роли пользователя в исходном порядке, без "owner" и "admin". */
fun switchableRoles(roles: List<String>): List<String> {
    // At most one staff entry: owner wins over admin, and neither gives an empty list. Roles
    // coach, admin and client become admin, coach and client.
    val staff = listOfNotNull(
        when {
            "owner" in roles -> "owner"
            "admin" in roles -> "admin"
            else -> null
        },
    )
    // Other roles keep their original order; repeats among them are not removed.
    return staff + roles.filter { it != "owner" && it != "admin" }
}

/** Простая проверка формата почты. Пустая строка (после обрезки пробелов) считается валидной. */
fun emailLooksValid(value: String): Boolean {
    // Surrounding whitespace is ignored, and an empty address is accepted because email is
    // optional.
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return true
    return Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(trimmed)
}

// Small state accessors for the screen's delegated state, the logout and cancel buttons,
// and the FieldRow layout used for labelled settings fields.

private fun readState(state: State<SettingsState>): SettingsState = state.value

/**
 * These pairs read or write a MutableState's value, so helpers can take the holder itself rather
 * than a snapshot of its value.
 */
private fun readChanging(changing: MutableState<Boolean>): Boolean = changing.value

private fun writeChanging(changing: MutableState<Boolean>, value: Boolean) {
    changing.value = value
}

private fun readEditingProfile(editingProfile: MutableState<Boolean>): Boolean = editingProfile.value

private fun writeEditingProfile(editingProfile: MutableState<Boolean>, value: Boolean) {
    editingProfile.value = value
}

private fun readConfirmLogout(confirmLogout: MutableState<Boolean>): Boolean = confirmLogout.value

private fun writeConfirmLogout(confirmLogout: MutableState<Boolean>, value: Boolean) {
    confirmLogout.value = value
}

/**
 * Same effect as closeProfileEditor, but writes the MutableState holder directly.
 */
private fun clearEditingProfile(viewModel: SettingsViewModel, editingProfile: MutableState<Boolean>) {
    writeEditingProfile(editingProfile, false)
    viewModel.clearMessage()
}

/** Closes the profile editor through the screen's setter and drops the view model's message. */
private fun closeProfileEditor(viewModel: SettingsViewModel, editingProfile: (Boolean) -> Unit) {
    // clearMessage is also the toast host's dismiss callback, so closing the editor removes any
    // pending toast text together with the dialog.
    editingProfile(false)
    viewModel.clearMessage()
}

/** Closes the password dialog through the screen's setter and drops the view model's message. */
private fun closePasswordDialog(viewModel: SettingsViewModel, changing: (Boolean) -> Unit) {
    // Same order as closeProfileEditor: hide first, then drop the message.
    changing(false)
    viewModel.clearMessage()
}

/**
 * Holder-based counterpart of closePasswordDialog.
 */
private fun clearChanging(viewModel: SettingsViewModel, changing: MutableState<Boolean>) {
    writeChanging(changing, false)
    viewModel.clearMessage()
}

/**
 * Closes the confirmation before starting logout, so the dialog is gone before onLoggedOut can
 * run.
 */
private fun logoutConfirmed(viewModel: SettingsViewModel, onLoggedOut: () -> Unit, confirmLogout: MutableState<Boolean>) {
    writeConfirmLogout(confirmLogout, false)
    viewModel.logout(onLoggedOut)
}

/**
 * Cancel only closes the confirmation; Exit goes through logoutConfirmed and is styled as
 * destructive.
 */
@Composable
private fun LogoutButtons(viewModel: SettingsViewModel, onLoggedOut: () -> Unit, confirmLogout: MutableState<Boolean>) {
                        PoolButton("Отмена", onClick = { writeConfirmLogout(confirmLogout, false) }, variant = PoolButtonVariant.Secondary)
                        PoolButton("Выйти", onClick = { logoutConfirmed(viewModel, onLoggedOut, confirmLogout) }, destructive = true)
}

/**
 * Reads the current unsent-marks count from its state holder.
 */
private fun readWaiting(waiting: State<Int>): Int = waiting.value

/**
 * The label takes a fixed 96 dp column and the content takes the remaining width; top alignment
 * keeps the label level with the first line of taller content.
 */
@Composable
private fun FieldRow(label: String, content: @Composable ColumnScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(96.dp),
            fontSize = 13.sp,
            lineHeight = 17.sp,
            color = neutral700,
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
        ) {
            content()
        }
    }
}

/**
 * Field values are copied into remembered state once, when the dialog first composes. phoneChanged
 * compares the edited phone with the value passed in, and when true the dialog shows a
 * current-password field and demands it before saving. Dismissing outside is ignored while busy.
 */
@Composable
private fun ProfileDialog(
    busy: Boolean,
    lastName: String,
    firstName: String,
    email: String,
    phone: String,
    error: String?,
    onSave: (lastName: String, firstName: String, email: String, newPhone: String?, currentPassword: String?) -> Unit,
    onClose: () -> Unit,
) {
    val last = remember { mutableStateOf(lastName) }
    val first = remember { mutableStateOf(firstName) }
    val mail = remember { mutableStateOf(email) }
    val mailWrong = remember { mutableStateOf(false) }
    val newPhone = remember { mutableStateOf(phone) }
    val current = remember { mutableStateOf("") }
    // Recomputed on each recomposition: editing the number away and back to the original turns it
    // false again and hides the password field, though what was typed there stays in current.
    val phoneChanged = newPhoneOf(newPhone) != phone
    PoolDialog(
        title = "Ваши данные",
        onDismiss = { if (!busy) onClose() },
        actions = { profileDialogButtons(onClose, phoneChanged, onSave, busy, mail, mailWrong, last, first, newPhone, current) },
    ) {
        profileDialogContent(phoneChanged, error, last, first, mail, mailWrong, newPhone, current, this)
    }
}

/**
 * Accessors for the form's holders, used by the buttons and the content composables.
 */
private fun lastNameOf(lastName: MutableState<String>): String = lastName.value
private fun setLastName(lastName: MutableState<String>, value: String) { lastName.value = value }
private fun firstNameOf(firstName: MutableState<String>): String = firstName.value
private fun setFirstName(firstName: MutableState<String>, value: String) { firstName.value = value }
private fun mailOf(mail: MutableState<String>): String = mail.value
private fun setMail(mail: MutableState<String>, value: String) { mail.value = value }
private fun mailWrongOf(mailWrong: MutableState<Boolean>): Boolean = mailWrong.value
private fun setMailWrong(mailWrong: MutableState<Boolean>, value: Boolean) { mailWrong.value = value }
private fun newPhoneOf(newPhone: MutableState<String>): String = newPhone.value
private fun setNewPhone(newPhone: MutableState<String>, value: String) { newPhone.value = value }
private fun currentOf(current: MutableState<String>): String = current.value
private fun setCurrent(current: MutableState<String>, value: String) { current.value = value }

/**
 * Save runs the email check first; an invalid address only sets mailWrong and sends nothing.
 * Otherwise a changed phone is sent in server form with the current password, and an unchanged one
 * sends null for both so the view model can tell the phone was left alone.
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
            setMailWrong(mailWrong, true)
        } else if (phoneChanged) {
            onSave(
                lastNameOf(lastName), firstNameOf(firstName), mailOf(mail),
                phoneForServer(newPhoneOf(newPhone)), currentOf(current),
            )
        } else {
            // Both nulls mark that neither the phone nor the password is part of this save.
            onSave(lastNameOf(lastName), firstNameOf(firstName), mailOf(mail), null, null)
        }
    }, enabled = !busy &&
        (lastNameOf(lastName).isNotBlank() || firstNameOf(firstName).isNotBlank()) &&
        (!phoneChanged || (phoneComplete(newPhoneOf(newPhone)) && currentOf(current).isNotEmpty())))
}

/**
 * The dialog's ColumnScope is passed in because weight is only reachable inside that scope;
 * weight(1f, fill = false) lets the form shrink to its content yet scroll when it is taller than
 * the space the dialog has.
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
        // Typing clears mailWrong, so the typo error disappears as soon as the address is edited
        // and returns only on the next failed save.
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
        // The supporting note appears only while the number differs from the original.
        PhoneField(
            value = newPhoneOf(newPhone),
            onValueChange = { setNewPhone(newPhone, it) },
            label = "Телефон — он же вход",
            supportingText = if (phoneChanged) "Номер для входа изменится; на других устройствах придётся войти заново." else null,
        )
        // Current password is asked for only when the phone changes; it is sent only in that case.
        if (phoneChanged) {
            Spacer(Modifier.height(10.dp))
            PoolField(
                value = currentOf(current), onValueChange = { setCurrent(current, it) },
                label = "Текущий пароль",
                keyboardType = KeyboardType.Password,
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        // This is state.phoneError from the screen; any non-null value is drawn under the form.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
    }
}
