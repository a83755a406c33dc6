/*
 * Immutable login form state: phone, password, loading flag, optional error and chosen server.
 */
package ru.pelvovan.app.ui.auth

import ru.pelvovan.app.data.remote.ServerChoice

data class AuthState(
    val phone: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val server: ServerChoice = ServerChoice.DEFAULT,
)
