package ru.pelvovan.app.ui.search

import ru.pelvovan.app.data.remote.PasswordReset
import ru.pelvovan.app.data.remote.SearchTarget

/** State of the search target's detail actions. */
data class SearchActionState(
    val target: SearchTarget? = null,
    val phone: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    /** Result of a password reset. */
    val temp: PasswordReset? = null,
    val changed: PhoneChanged? = null,
)
