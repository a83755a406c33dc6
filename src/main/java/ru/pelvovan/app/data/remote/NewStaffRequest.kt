package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Новый сотрудник: офис передаёт одну роль, владелец — список ролей и отчество. */
@Serializable
data class NewStaffRequest(
    val phone: String,
    val role: String? = null,
    val roles: List<String>? = null,
    val last_name: String? = null,
    val first_name: String? = null,
    val middle_name: String? = null,
) {
    constructor(phone: String, lastName: String, firstName: String, role: String) :
        this(phone, role, null, lastName, firstName)
}
