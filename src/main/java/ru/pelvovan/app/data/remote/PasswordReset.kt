package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Сброс пароля сотрудником: временный пароль (показывается один раз) и чей он. */
@Serializable
data class PasswordReset(val password: String = "", val user: FamilyMember? = null)
