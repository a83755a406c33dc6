package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.post

/** Сброс пароля пользователя: вход на всех устройствах закрывается, выдаётся временный пароль. */
suspend fun resetUserPassword(api: ApiService, userId: String): PasswordReset =
    api.client.post("staff/users/$userId/password-reset").body()
