package ru.pelvovan.app.data.remote

/** Роль автора сообщения в командном чате — словами, для подписи. */
object TeamAuthorRole {
    /** null for an unknown or missing role. */
    fun words(role: String?): String? = when (role) {
        "admin" -> "администратор"
        "owner" -> "владелец"
        "coach" -> "тренер"
        "accountant" -> "бухгалтерия"
        "support" -> "техподдержка"
        "editor" -> "редактор блога"
        else -> null
    }
}
