package ru.pelvovan.app.ui.client

import ru.pelvovan.app.ui.common.StartChoice

/**
 * Состояние формы повторного вступления в группу.
 */
internal data class RejoinForm(
    val athleteId: String,
    val groupId: String? = null,
    val start: StartChoice = StartChoice(),
    val error: String? = null,
    val anketa: Map<String, String?>? = null,
    val anketaChecked: Boolean = false,
)
