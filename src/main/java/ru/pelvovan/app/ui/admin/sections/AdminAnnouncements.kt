package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

/** Список объявлений */
@Serializable
data class AdminAnnouncements(val items: List<AdminAnnouncement> = emptyList())
