/*
 * Holds the add-student form state; the getters derive validity from the raw fields, and canSave
 * combines them and stays false while a save is in progress.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.data.remote.Group

/** Форма добавления ученика в центре. */
data class NewClientForm(
    val year: String = "",        // год рождения (4 цифры)
    val child: String = "",
    val phone: String = "",
    val parentName: String = "",
    val comment: String = "",
    val groupId: String? = null,
    val groups: List<Group> = emptyList(),
    val loadingGroups: Boolean = false,
    val saving: Boolean = false,
    val consent: Boolean = false,
    val twins: TwinsFound? = null,
) {
    /**
     * Both checks are needed: "0199" parses to 199 and fails the range, while "1990" passes both.
     */
    val yearValid: Boolean get() = year.toIntOrNull()?.let { it in 1920..2100 } == true && year.length == 4
    val phoneValid: Boolean get() = phoneComplete(phone)
    // Фамилия — первое слово, имя — всё после первого пробела.
    val childLast: String get() = child.trim().substringBefore(' ').trim()
    /**
     * A single word like "Ivanov" gives an empty first name.
     */
    val childFirst: String get() = child.trim().substringAfter(' ', "").trim()
    /**
     * The trimmed name must be at least three characters, spaces included.
     */
    val canSave: Boolean get() = yearValid && phoneValid && child.trim().length > 2 && consent && !saving
}
