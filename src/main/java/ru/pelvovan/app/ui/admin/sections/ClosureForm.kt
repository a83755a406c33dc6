package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

/** Черновик закрытия: даты ГГГГ-ММ-ДД, часы ЧЧ:ММ, причина и сообщение родителям. */
@Serializable
internal data class ClosureForm(
    val from: String = "",
    val to: String = "",
    val wholeDay: Boolean = true,
    val fromTime: String = "08:00",
    val toTime: String = "21:00",
    val reason: String = "sanitary",
    val reasonText: String = "",
    val message: String = "",
    val messageEdited: Boolean = false,
    val notify: Boolean = true,
)
