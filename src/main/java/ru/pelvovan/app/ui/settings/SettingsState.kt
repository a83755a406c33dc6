package ru.pelvovan.app.ui.settings

import ru.pelvovan.app.data.remote.AccountDeletionView
import ru.pelvovan.app.data.remote.Me

/** Состояние экрана профиля. */
data class SettingsState(
    val me: Me? = null,
    val refreshing: Boolean = true,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val passwordError: String? = null,
    val phoneError: String? = null,
    val passwordChanged: Boolean = false,
    val profileSaved: Boolean = false,
    /** Что сервер скажет об удалении аккаунта; не null — диалог удаления открыт. */
    val deletion: AccountDeletionView? = null,
    val deleteError: String? = null,
    /** Аккаунт удалён: дата стирания данных (пустая — сервер её не назвал). */
    val eraseAt: String? = null,
) {
    /** Первая загрузка профиля. */
    val loading: Boolean get() = refreshing
}
