/*
 * Holds one child of a group as decoded from remote JSON by kotlinx.serialization, with snake_case
 * keys mapped to properties through SerialName. Only id and name are required; a missing key
 * becomes null, or false for birthday.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.pelvovan.app.ui.admin.kidFullName

/**
 * Ребёнок в группе.
 */
@Serializable
data class GroupMember(
    val id: String,
    val name: String,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    val birthday: Boolean = false,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("contact_id") val contactId: String? = null,
    // Абонемент / занятия
    @SerialName("sub_valid_to") val subValidTo: String? = null,
    @SerialName("lessons_left") val lessonsLeft: Int? = null,
    // Сертификат / медсправка
    @SerialName("cert_valid_to") val certValidTo: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    val cleared: Boolean? = null,
    // Статусы
    @SerialName("health_status") val healthStatus: String? = null,
    @SerialName("pay_status") val payStatus: String? = null,
) {
    /**
     * Recomputed from name and middleName on each access through kidFullName; having no backing
     * field, it is not serialized.
     */
    val fullName: String get() = kidFullName(name, middleName)
}
