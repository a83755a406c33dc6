package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.ui.common.StartChoice

/** State of the coach-signup form. `fixId`, `birthYear` and `returnNote` are optional prefill
 *  values carried alongside the fields the coach edits. */
data class CoachSignupForm(
    val fixId: String? = null,
    val phone: String = "",
    val parentName: String = "",
    val lastName: String = "", val firstName: String = "", val middleName: String = "",
    val birthDate: String = "",
    val birthYear: Int? = null,
    val groupId: String? = null,
    val comment: String = "",
    val consent: Boolean = false,
    val start: StartChoice = StartChoice(),
    val startUnchecked: Boolean = false,
    val sending: Boolean = false,
    val returnNote: String? = null,
    val error: String? = null,
) {
    /** Labels of the required fields that are still missing or incomplete. */
    val missing: List<String>
        get() = buildList {
            if (!phoneComplete(phone)) add("телефон")
            if (parentName.isBlank()) add("ФИО родителя")
            // Either name being blank adds this single label once.
            if (lastName.isBlank() || firstName.isBlank()) add("фамилия и имя ребёнка")
            // A typed birth date or a prefilled birthYear satisfies this; only when both are
            // absent is the date listed.
            if (birthDate.isBlank() && birthYear == null) add("дата рождения")
            if (groupId == null) add("группа")
            if (!start.readyFor(groupId)) add("дата начала занятий")
        }

    /**
     * Consent is required here but never appears in missing, so the form can list nothing and
     * still refuse to send. False while sending is true.
     */
    val canSend: Boolean get() = missing.isEmpty() && consent && !sending

    /** Year from the first four characters of `birthDate`; otherwise the prefilled `birthYear`. */
    val year: Int? get() = birthDate.take(4).toIntOrNull() ?: birthYear
}
