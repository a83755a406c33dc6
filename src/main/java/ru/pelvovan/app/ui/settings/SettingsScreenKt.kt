package ru.pelvovan.app.ui.settings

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
    // Holds at most one entry even when both "owner" and "admin" are present.
    val staff = listOfNotNull(
        when {
            "owner" in roles -> "owner"
            "admin" in roles -> "admin"
            else -> null
        },
    )
    return staff + roles.filter { it != "owner" && it != "admin" }
}

/** Простая проверка формата почты. Пустая строка (после обрезки пробелов) считается валидной. */
fun emailLooksValid(value: String): Boolean {
    val trimmed = value.trim()
    // Blank input such as "  " also passes, which leaves the field optional.
    if (trimmed.isEmpty()) return true
    return Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(trimmed)
}
