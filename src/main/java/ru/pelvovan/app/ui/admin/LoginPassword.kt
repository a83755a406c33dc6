package ru.pelvovan.app.ui.admin

/** Учётные данные для входа родителя: ребёнок, телефон, пароль и (необязательно) имя родителя. */
data class LoginPassword(val child: String, val phone: String, val password: String, val parentName: String? = null)
