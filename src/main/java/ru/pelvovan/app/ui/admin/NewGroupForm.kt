package ru.pelvovan.app.ui.admin

data class NewGroupForm(
    val name: String = "",
    /** Дисциплина группы — плавание (classic) / в ластах (fins) / синхронное (sync); дефолт — плавание. */
    val discipline: String = "classic",
    val years: Set<Int> = emptySet(),
    val coachId: String? = null,
    val capacity: String = "12",
    val slots: List<NewSlot> = emptyList(),
    val saving: Boolean = false,
    /** Идёт заведение тренера из формы. */
    val addingCoach: Boolean = false,
    /** Пользователь сам правил название — авто-имя больше не трогаем. */
    val nameTouched: Boolean = false,
) {
    /**
     * Saving needs a non-blank name, at least one year and one slot, and no save already running.
     */
    val canSave: Boolean
        get() = name.isNotBlank() && years.isNotEmpty() && slots.isNotEmpty() && !saving

    /** Свежее авто-имя из текущих полей — пока пользователь не правил название руками. */
    fun renamed(): NewGroupForm {
        // Once the name was edited by hand, it is returned unchanged even if discipline, years or
        // slots change.
        if (nameTouched) return this
        val program = when (discipline) {
            "fins" -> "В ластах"
            "sync" -> "Синхронное"
            else -> "Плавание"
        }
        val yTitle = yearsTitle(years)
        val sTitle = slotsTitle(slots)
        // A blank years title is dropped so no extra space is left; e.g. "Плавание" alone when no
        // years are chosen.
        val main = listOfNotNull(program, yTitle.takeIf { it.isNotBlank() }).joinToString(" ")
        // The slots title is added in parentheses only when it is non-blank.
        return copy(name = main + if (sTitle.isBlank()) "" else " ($sTitle)")
    }
}
