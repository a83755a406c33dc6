package ru.pelvovan.app.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequest(
    val phone: String,
    val email: String,
    val passport: String? = null,
    val birth: String? = null,
)

@Serializable
data class ForgotPasswordResponse(val state: String, val message: String)

/** Окно «Забыли пароль». */
data class ForgotUi(
    val phone: String = "",
    val email: String = "",
    val passport: String = "",
    val birth: String = "",
    val verify: Boolean = false,
    val emailInvalid: Boolean = false,
    val birthInvalid: Boolean = false,
    val emailError: String? = null,
    val sending: Boolean = false,
    val response: ForgotPasswordResponse? = null,
    val error: String? = null,
)
