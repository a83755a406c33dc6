package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Временный пароль после сброса; [user] — чей он, если сервер сказал. */
@Serializable
data class PasswordReset(
    val password: String,
    val user: PasswordResetUser? = null,
)

@Serializable
data class PasswordResetUser(
    val name: String? = null,
    val phone: String = "",
)
